/*
 * Jackson 1.x serializer that writes a Language as one JSON value, its language code, and leaves
 * out the rest of the object.
 */
package com.garlevel.api.client.serializers;

import com.garlevel.api.client.resources.Language;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Serialize a Language just as a language code.
 */
public class LanguageSerializer extends JsonSerializer<Language>{

	@Override
	public void serialize(Language value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
		// A null Language is rejected with a JsonMappingException, which stops serialization.
		if(value == null) {
			throw new JsonMappingException("Unable to serialize Language into JSON because the object is null.");
		}
		// A null language code is still written, and comes out as JSON null.
		jgen.writeObject(value.getLanguageCode());
	}

}
