/*
 * Robolectric tests for the app's utility helpers: JSON parsing and output, email and phone
 * checks, display-name building, byte-limited trimming and location availability. Each test calls
 * static helpers directly and checks their results. Outer and Inner give the JSON tests a nested
 * shape whose defaults show when parsing falls back.
 */
package com.elbevo.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;

import com.google.gson.JsonSyntaxException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {

    public static class Inner {
        public String value;
    }

    public static class Outer {
        /**
         * The preset "default" shows whether a parse result is a fresh instance rather than parsed
         * data.
         */
        public String name = "default";
        public Inner inner;
    }

    @Test
    public void jsonParserFallsBackOnMalformedJsonAndSkipsListedFieldTypes() {
        assertEquals("x", JSONParser.parse("{\"name\":\"x\"}", Outer.class).name);
        // Truncated JSON must not throw: the Class overload returns a new Outer with its defaults,
        // with or without extra types listed.
        Outer fallback = JSONParser.parse("{\"name\":", Outer.class);
        assertNotNull(fallback);
        assertEquals("default", fallback.name);
        assertEquals("default", JSONParser.parse("{\"name\":", Outer.class, Inner.class).name);

        // Listing Inner.class makes the parser skip fields of that type, so inner stays null while
        // name is still read.
        Outer skipped = JSONParser.parse("{\"name\":\"y\",\"inner\":{\"value\":\"v\"}}", Outer.class, Inner.class);
        assertEquals("y", skipped.name);
        assertNull(skipped.inner);
        // A listed type that no field uses changes nothing.
        assertEquals("v", JSONParser.parse("{\"inner\":{\"value\":\"v\"}}", Outer.class, Integer.class).inner.value);
        // The null inner field is left out of the output.
        assertEquals("{\"name\":\"default\"}", JSONParser.toJson(new Outer()));
    }

    @Test(expected = JsonSyntaxException.class)
    public void jsonParserTypeOverloadLetsSyntaxErrorsThrough() {
        // Casting to Type picks the other overload, which lets JsonSyntaxException escape.
        JSONParser.parse("{\"name\":", (java.lang.reflect.Type) Outer.class);
    }

    @Test
    public void validatorChecksWholeEmailAndPhone() {
        assertTrue(ValidatorUtils.isValidEmail("ann@example.com"));
        assertFalse(ValidatorUtils.isValidEmail("ann@example.com extra"));
        assertFalse(ValidatorUtils.isValidEmail("ann"));
        assertFalse(ValidatorUtils.isValidEmail(null));
        assertFalse(ValidatorUtils.isValidEmail(""));
        assertTrue(ValidatorUtils.isValidPhoneNumber("+47 22 33 44 55"));
        assertFalse(ValidatorUtils.isValidPhoneNumber("call me"));
    }

    @Test
    public void displayNamesPutChineseLastNameFirstWithoutSpace() {
        assertEquals("Ann Lee", ParseUtils.getDisplayParseName("Ann", "Lee"));
        assertEquals("王小明", ParseUtils.getDisplayParseName("小明", "王"));
        // Western order with a space is kept unless both parts are Chinese.
        assertEquals("小明 Lee", ParseUtils.getDisplayParseName("小明", "Lee"));
        // A null last name still leaves the separating space; both null give an empty string.
        assertEquals("Ann ", ParseUtils.getDisplayParseName("Ann", null));
        assertEquals("", ParseUtils.getDisplayParseName(null, null));
        assertTrue(ParseUtils.containsChineseCharacter("abc中"));
        assertFalse(ParseUtils.containsChineseCharacter("abc"));
    }

    @Test
    public void smartTrimCutsByBytes() {
        assertEquals("", ParseUtils.smartTrim(null, 10));
        assertEquals("", ParseUtils.smartTrim("abc", 0));
        assertEquals("short", ParseUtils.smartTrim("short", 10));
        // Fills 100 NUL chars, then turns each into 'a'.
        String longText = new String(new char[100]).replace('\0', 'a');
        // With a limit of 30, ten letters and "..." remain; with 10, only "..." is left.
        assertEquals("aaaaaaaaaa...", ParseUtils.smartTrim(longText, 30));
        assertEquals("...", ParseUtils.smartTrim(longText, 10));
    }

    @Test
    public void locationIsAvailableAnywhereButMissingOrUnset() {
        assertFalse(ParseUtils.isLocationAvailable(null));
        // (0, 0) counts as an unset fix.
        assertFalse(ParseUtils.isLocationAvailable(at(0, 0)));
        // These four points cover every sign combination of latitude and longitude.
        assertTrue(ParseUtils.isLocationAvailable(at(59.91, 10.75)));
        assertTrue(ParseUtils.isLocationAvailable(at(40.42, -3.70)));
        assertTrue(ParseUtils.isLocationAvailable(at(-33.87, 151.21)));
        assertTrue(ParseUtils.isLocationAvailable(at(-34.60, -58.38)));
    }

    private static Location at(double lat, double lon) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }
}
