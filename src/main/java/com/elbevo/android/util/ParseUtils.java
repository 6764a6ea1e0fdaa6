/*
 * Static helpers for shortening text to a byte budget, checking that a Location is set, and
 * building a display name whose order depends on whether both parts contain CJK ideographs.
 */
package com.elbevo.android.util;

import android.location.Location;

public class ParseUtils {

    /**
     * the private constructor
     */
    private ParseUtils() {
    }

    /**
     * get target byte size trim of string
     */
    public static final String smartTrim(String str, int targetByteSize) {
        // Returns an empty string for null or empty input or a zero budget, and str unchanged when
        // its default-charset byte size already fits.
        String result = "";
        if (str != null && str.length() != 0 && targetByteSize != 0) {
            result = str;
            int strSize = str.length();
            int strByteSize = str.getBytes().length;

            if (strByteSize > targetByteSize) {
                // Scales the char count by target over actual bytes, then drops 20 more chars as
                // slack: 100 chars of 300 bytes with target 150 gives 50 - 20 = 30 chars plus
                // "...".
                int trimSize = Math.round(strSize * 1.0f * targetByteSize / strByteSize);
                trimSize -= 20;
                trimSize = Math.max(0, trimSize);
                StringBuilder trimBuilder = new StringBuilder(str.substring(0, trimSize));
                trimBuilder.append("...");
                trimBuilder.trimToSize();
                result = trimBuilder.toString();
            }
        }

        return result;
    }

    public static final boolean isLocationAvailable(Location location) {
        // A missing location and the unset one near 0,0 count as unavailable; negative
        // coordinates (west of Greenwich, south of the equator) are real places.
        return location != null
                && (Math.abs(location.getLatitude()) > 0.5 || Math.abs(location.getLongitude()) > 0.5);
    }

    public static final String getDisplayParseName(String firstName, String lastName) {
        String parseName = "";
        if (firstName==null && lastName==null) {
            parseName = "";
        }
        else {
            if (firstName == null) {
                firstName = "";
            }
            if (lastName == null) {
                lastName = "";
            }

            boolean isFirstNameChinese = containsChineseCharacter(firstName);
            boolean isLastNameChinese = containsChineseCharacter(lastName);
            // When both parts have ideographs they join last name first with no space; otherwise
            // first then last with a space, so a null last name yields "Ann " with a trailing
            // space.
            if (isFirstNameChinese && isLastNameChinese) {
                parseName = lastName + firstName;
            }
            else {
                parseName = firstName + " " + lastName;
            }
        }

        return parseName;
    }

    public static boolean containsChineseCharacter(String str) {
        char[] ch = str.toCharArray();
        for (int i = 0; i < ch.length; i++) {
            char c = ch[i];
            // Tests each UTF-16 char against 0x4E00 to 0x9FBB; a null str throws.
            if ((c >= 0x4e00) && (c <= 0x9fbb))
                return true;
        }
        return false;
    }
}
