/*
 * Process-wide Jackson mappers: MAPPER writes and reads JSON and is used directly by the JSON
 * wrappers, and a Smile mapper writes the binary form. INSTANCE exposes both as byte serializers.
 */
package com.zoho.queue.shaded.common.json;

import com.zoho.queue.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import com.zoho.queue.shaded.com.fasterxml.jackson.databind.DeserializationFeature;
import com.zoho.queue.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import com.zoho.queue.shaded.com.fasterxml.jackson.dataformat.smile.SmileFactory;

/**
 * Shared Jackson mappers. Reading ignores properties the target class does not have.
 */
public class JacksonLibrary {

	public static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * Smile is Jackson's binary JSON encoding; unlike MAPPER, this mapper keeps Jackson's default
	 * settings.
	 */
	private static final ObjectMapper SMILE_MAPPER = new ObjectMapper(new SmileFactory());

	public static final JacksonLibrary INSTANCE = new JacksonLibrary();

	public byte[] serializeAsByteArray(Object value) throws JsonProcessingException {
		return MAPPER.writeValueAsBytes(value);
	}

	public byte[] serializeAsSmile(Object value) throws JsonProcessingException {
		return SMILE_MAPPER.writeValueAsBytes(value);
	}
}
