package com.velnovel.android.mdm;

import android.icu.text.DateTimePatternGenerator;
import android.text.format.DateFormat;

import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: Android's java.text.SimpleDateFormat reads ICU's stand-alone day letter 'c'
 * that getBestDateTimePattern gives ("cccc" for a weekday), the JVM's does not; the host hands
 * the pattern over with the format letter 'E' in its place (quoted text left as it is).
 */
@Implements(DateFormat.class)
public class StandaloneDateLetters {
    @Implementation
    protected static String getBestDateTimePattern(Locale locale, String skeleton) {
        String pattern = DateTimePatternGenerator.getInstance(locale).getBestPattern(skeleton);
        StringBuilder result = new StringBuilder();
        boolean quoted = false;
        for (char c : pattern.toCharArray()) {
            // The flag flips at every quote, so an escaped quote "''" flips it twice and leaves it
            // as it was.
            quoted ^= c == '\'';
            // Only an unquoted 'c' becomes 'E', so "cccc, d MMM" becomes "EEEE, d MMM". A 'c' in
            // quoted text stays a literal letter.
            result.append(c == 'c' && !quoted ? 'E' : c);
        }
        return result.toString();
    }
}
