/*
 * Jackson 1.x serializer that writes a CodeAndDisplay as one bare JSON value taken from its code,
 * dropping every other field of the object.
 */
package com.garlevel.api.client.serializers;

import com.garlevel.api.client.resources.CodeAndDisplay;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Serializes a CodeAndDisplay into JSON as its code only.
 */
public class CodeAndDisplaySerializer extends JsonSerializer<CodeAndDisplay> {

	@Override
	public void serialize(CodeAndDisplay value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
		// A null value stops the whole serialization with a JsonMappingException instead of being
		// written as JSON null.
		if(value == null) {
			throw new JsonMappingException("Unable to serialize into JSON because the object is null.");
		}
		// A null code is still written, and comes out as JSON null.
		jgen.writeObject(value.getCode());
	}

}
