/*
 * Wraps Gson for turning JSON text into objects and back. The two Class-based parse overloads
 * catch malformed JSON and fall back to a fresh instance from klass's no-arg constructor, or null
 * if that fails. The Type overload lets syntax errors propagate, and toJson turns any failure into
 * an empty string.
 */
package com.elbevo.android.util;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

public class JSONParser {

    private static final Gson GSON = new Gson();

    public static <T> T parse(String respJson, Class<T> klass) {
        T t = null;
        try {
            t = GSON.fromJson(respJson, klass);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            try {
                t = klass.newInstance();
            } catch (InstantiationException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            }
        }
        return t;
    }

    /**
     * Builds a new Gson on each call whose exclusion strategy drops every field whose declared
     * type name equals one of klassesToSkip; skipping Date.class leaves Date fields unset by the
     * JSON.
     */
    public static <T> T parse(final String respJson, final Class<T> klass, final Class... klassesToSkip) {
        T t = null;
        try {
            Gson g = new GsonBuilder()
                .setExclusionStrategies(
                    new ExclusionStrategy() {
                        public boolean shouldSkipField(FieldAttributes f) {
                            boolean shouldSkip = false;
                            for (Class aKlass : klassesToSkip) {
                                // Matching is by exact class name, so a field declared as a
                                // subtype or supertype of a skipped class is still parsed.
                                if (f.getDeclaredClass().getName().equals(aKlass.getName())) {
                                    shouldSkip = true;
                                    break;
                                }
                            }
                            return shouldSkip;
                        }
                        public boolean shouldSkipClass(Class<?> clazz) {
                            return false;
                        }
                    }
                ).create();
            t = g.fromJson(respJson, klass);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            try {
                t = klass.newInstance();
            } catch (InstantiationException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            }
        }
        return t;
    }

    public static <T> T parse(String respJson, Type t) {
        return GSON.fromJson(respJson, t);
    }

    public static String toJson(Object object) {
        String str = "";
        try {
            str = GSON.toJson(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }
}
