/*
 * Jackson 1.x serializer that reduces a Vendor to a single JSON value holding its id, so only the
 * reference is sent.
 */
package com.garlevel.api.client.serializers;

import com.garlevel.api.client.resources.Vendor;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Serializes a Vendor into JSON as its id only.
 */
public class VendorSerializer extends JsonSerializer<Vendor> {

	@Override
	public void serialize(Vendor value, JsonGenerator jgen, SerializerProvider provider) throws IOException,
					JsonProcessingException {
		// Null input throws a JsonMappingException rather than writing JSON null.
		if(value == null) {
			throw new JsonMappingException("Unable to serialize Vendor into JSON because the object is null.");
		}
		// The id is numeric, so writeObject writes it as a plain JSON number.
		jgen.writeObject(value.getId());
	}
}
