package com.google.qropit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collection;

/**
 * Inserts the separator before each upper case letter that does not start the name.
 */
final class CamelCaseSeparatorNamingPolicy extends RecursiveFieldNamingPolicy {
	private final String separatorString;

	CamelCaseSeparatorNamingPolicy(String separatorString) {
		this.separatorString = separatorString;
	}

	@Override protected String translateName(String target, Type fieldType,
			Collection<Annotation> annotations) {
		StringBuilder translation = new StringBuilder();
		for (int i = 0; i < target.length(); i++) {
			char character = target.charAt(i);
			if (Character.isUpperCase(character) && translation.length() != 0) {
				translation.append(separatorString);
			}
			translation.append(character);
		}
		return translation.toString();
	}
}
