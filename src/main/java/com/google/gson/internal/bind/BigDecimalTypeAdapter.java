/*
 * Reads a BigDecimal from the token's text and writes it with JsonWriter.value; a JSON null
 * becomes null, and text BigDecimal cannot parse is rethrown as JsonSyntaxException.
 */
package com.google.gson.internal.bind;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Adapts BigDecimal using its String representation
 */
public final class BigDecimalTypeAdapter extends TypeAdapter<BigDecimal> {

	@Override public BigDecimal read(JsonReader in) throws IOException {
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}

		try {
			// Parsing the text keeps scale: "0.10" stays 0.10 instead of passing through a double.
			return new BigDecimal(in.nextString());
		} catch (NumberFormatException e) {
			throw new JsonSyntaxException(e);
		}
	}

	@Override public void write(JsonWriter out, BigDecimal value) throws IOException {
		out.value(value);
	}
}
