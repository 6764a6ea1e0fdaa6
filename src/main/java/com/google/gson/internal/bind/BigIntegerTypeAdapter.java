/*
 * Reads a BigInteger from the token's text and writes it with JsonWriter.value; a JSON null
 * becomes null, and text BigInteger cannot parse, such as "1.5", is rethrown as
 * JsonSyntaxException.
 */
package com.google.gson.internal.bind;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Adapts BigInteger using its String representation
 */
public final class BigIntegerTypeAdapter extends TypeAdapter<BigInteger> {
	@Override
	public BigInteger read(JsonReader in) throws IOException {
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}

		try {
			// Parsing the text allows values beyond long: "9223372036854775808" is read exactly.
			return new BigInteger(in.nextString());
		} catch (NumberFormatException e) {
			throw new JsonSyntaxException(e);
		}
	}

	@Override
	public void write(JsonWriter out, BigInteger value) throws IOException {
		out.value(value);
	}
}
