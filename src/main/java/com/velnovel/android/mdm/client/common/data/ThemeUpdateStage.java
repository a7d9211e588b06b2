/*
 * Turns a version string into one of four stages by pulling out a leading decimal number and
 * comparing it with 4.2. fromVersion relies on parseVersionNumber, which returns -1 when it finds
 * no digits or dot.
 */
package com.velnovel.android.mdm.client.common.data;

/**
 * Stage of a version string relative to the 4.2 theme update.
 */
public enum ThemeUpdateStage {
    Unknown,
    PreThemeUpdate,
    ThemeUpdate,
    PostThemeUpdate;

    /**
     * Classifies a version string as before, at or after version 4.2; Unknown if no number is found.
     */
    public static ThemeUpdateStage fromVersion(String version) {
        float versionNumber = parseVersionNumber(version);
        return (versionNumber == 4.2f) ? ThemeUpdate : (
                    (versionNumber == -1) ? Unknown : (
                        (versionNumber < 4.2f) ? PreThemeUpdate : PostThemeUpdate
                    )
               );
    }

    /**
     * Non-digits before the first dot are skipped and digits are joined together. Reading stops at
     * a second dot or at any non-digit after the first dot. For "v4.2.1" the builder holds "4.2",
     * and "4.10" reads as 4.1.
     */
    private static float parseVersionNumber(String version) {
        boolean dotEncountered = false;
        StringBuilder builder = new StringBuilder();

        // A null version makes toCharArray throw, which is caught below, so the builder stays
        // empty and -1 is returned.
        try {
            for (char c : version.toCharArray()) {

                if(Character.isDigit(c)) {
                    builder.append(c);
                } else if(c == '.') {
                    if(dotEncountered) {
                        break;
                    }

                    builder.append(c);
                    dotEncountered = true;
                } else if(dotEncountered) {
                    break;
                }
            }
        } catch(Exception ex) {

        }

        if(builder.length() > 0) {
            return Float.parseFloat(builder.toString());
        }

        return -1;
    }
}
