/*
 * Jackson 1.x serializer that reduces an IntendedUse to a single JSON value: its name, or its id
 * when no name is set.
 */
package com.garlevel.api.client.serializers;

import com.garlevel.api.client.resources.IntendedUse;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

public class IntendedUseSerializer extends JsonSerializer<IntendedUse> {
	@Override
	public void serialize(IntendedUse value, JsonGenerator jgen, SerializerProvider provider) throws IOException,
					JsonProcessingException {
		// Null input stops serialization with a JsonMappingException rather than writing JSON
		// null.
		if(value == null) {
			throw new JsonMappingException("Unable to serialize IntendedUse into JSON because the object is null.");
		}
		
		// send the name when present, otherwise the id
		Object toSend = value.getName() != null ? value.getName() : value.getId();
		// The JSON type follows the chosen value's runtime type, and when both name and id are
		// null, writeObject emits JSON null.
		jgen.writeObject(toSend);
	}

}
