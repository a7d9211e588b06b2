/*
 * Turns a field template such as "yMMMd" into a SimpleDateFormat that fits a locale, caching each
 * result per locale and template. From API 18, getDateFormat asks the platform for the best
 * pattern. Below that, it creates a single-use instance whose constructor counts the template's
 * date and time letters into replacements. buildDatePattern then takes the locale's full date and
 * long time patterns and passes each through localizeFormat. That method shrinks over-long field
 * runs, deletes fields missing from the template together with their adjacent literals and
 * punctuation, applies the edits from the end of the string backwards, and tidies the edges.
 */
package com.velnovel.android.mdm.client.common.view2;

import android.annotation.SuppressLint;
import android.os.Build;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LocalizedDateFormat
{

    /**
     * Only these letters are counted in the template; others, such as 'H' or 'a', get no
     * replacement.
     */
    private static final char[] DATE_FIELDS = "yMdE".toCharArray();
    private static final char[] TIME_FIELDS = "hmsSz".toCharArray();

    /**
     * The lazy +? makes each match a single character, so every non-ASCII character becomes its
     * own literal range; PUNCTUATION behaves the same way.
     */
    private static final Pattern NON_BASIC_LATIN = Pattern.compile("[^\\p{InBasic_Latin}]+?");
    private static final Pattern PUNCTUATION = Pattern.compile("[\\p{P}]+?");
    /**
     * Anchored forms used by cleanPattern to strip one item from the start of the string.
     */
    private static final Pattern LEADING_PUNCTUATION = Pattern.compile("^" + PUNCTUATION.pattern());
    /**
     * Needs at least one character between the quotes.
     */
    private static final Pattern QUOTED_LITERAL = Pattern.compile("'.+?'");
    private static final Pattern LEADING_QUOTED = Pattern.compile("^" + QUOTED_LITERAL.pattern());
    /**
     * Runs of two or more separator characters, collapsed to a single space by cleanPattern.
     */
    private static final Pattern MULTI_SPACE = Pattern.compile("\\p{Z}{2,}");
    /**
     * A parenthesized group is dropped whole when a field to be removed lies inside it.
     */
    private static final Pattern PARENTHESIZED = Pattern.compile("\\(.+?\\)");

    /**
     * Created in the constructor, because the comparator is an inner class and needs an enclosing
     * instance.
     */
    private static Comparator<FormatRange> RANGE_ORDER = null;

    /**
     * Keyed by locale string and template, for example "en_US|yMMMd".
     */
    private static Hashtable<String, Format> FORMAT_CACHE = new Hashtable<String, Format>();

    /**
     * Represents a matched range.
     */
    private final class FormatRange
    {
        /**
         * Half-open offsets into the pattern as it stood when matched.
         */
        public int start;
        public int end;
        public String replacement;

        public FormatRange(MatchResult result, String replacement)
        {
            this.start = result.start();
            this.end = result.end();
            // An empty replacement means the range is deleted.
            this.replacement = (replacement == null) ? "" : replacement;
        }

        @Override
        public final String toString()
        {
            return String.format(
                    Locale.getDefault(),
                    "(%d, %d: '%s')",
                    this.start,
                    this.end,
                    this.replacement);
        }

        /**
         * source must still span start to end, or substring throws.
         */
        public final String describe(String source)
        {
            return String.format(
                    Locale.getDefault(),
                    "(%d, %d: '%s' ==> '%s')",
                    this.start,
                    this.end,
                    source.substring(this.start, this.end),
                    this.replacement);
        }
    }

    /**
     * Defines the weighting based on the order of the match.
     */
    private final class MatchRangeComparator implements Serializable, Comparator
    {
        @Override
        public final int compare(Object ol, Object or)
        {
            FormatRange ml = (FormatRange) ol;
            FormatRange mr = (FormatRange) or;

            // Ascending by start, then by end; RANGE_ORDER reverses this so edits run from the end
            // of the pattern.
            if (ml.start < mr.start)
                return -1;
            else if (ml.start > mr.start)
                return 1;
            else if (ml.end < mr.end)
                return -1;
            else if (ml.end > mr.end)
                return 1;
            else
                return 0;
        }
    }

    private Locale locale;

    /**
     * Localized pattern letters from DateFormatSymbols; the same positions map to the letter list
     * in localizedChar.
     */
    private String localPatternChars;

    private String template;

    /**
     * Maps a template letter to its localized letter repeated as often as the template uses it.
     */
    private Map<Character, String> replacements;

    /**
     * Both range lists are recomputed by each localizeFormat call, and literalRanges shrinks as
     * edits make offsets stale.
     */
    private List<MatchResult> parenthesizedRanges;

    private List<MatchResult> literalRanges;

    /**
     * Localize the character, either return a replacement from the local pattern, or just itself.
     *
     * @param c The character to be localized
     * @return The localized character, or the character itself.
     */
    private char localizedChar(char c)
    {
        // The position of c in this list selects the character at the same position in
        // localPatternChars; for example, 'M' at 2 maps to localPatternChars.charAt(2), while a
        // letter not in the list or past its end stays unchanged.
        int index = "GyMdkHmsSEDFwWahKzYe".indexOf(c);
        return (index >= 0) && (index < this.localPatternChars.length()) ? this.localPatternChars.charAt(index) : c;
    }

    /**
     * Returns the replacement string for the source character.
     *
     * @param c The character to be replaced
     * @return The replacement
     */
    private String replacementFor(char c)
    {
        return this.replacements.get(c);
    }

    /**
     * Check whether any of these characters in the template have a valid replacement.
     *
     * @param source The source characters
     * @return True if a replacement was defined for any of these characters.
     */
    private boolean hasAnyReplacement(char[] source)
    {
        boolean result = false;
        for (char c : source)
        {
            String replacement = replacementFor(c);
            if ((replacement != null) && (replacement.length() > 0))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Removes leading and trailing punctuation and single-quoted string literals from the format,
     * and collapses runs of spaces.
     *
     * @param format The format to be cleaned
     * @return The cleaned format, if possible
     */
    private static String cleanPattern(String format)
    {
        // Each pass trims, then twice strips a leading quoted literal and one leading punctuation
        // character before reversing, so both ends are handled and the second reversal restores
        // the order. Passes repeat until one changes nothing: " , MMM d, y." becomes " MMM d, y"
        // and then "MMM d, y".
        String modified = format;
        while (true)
        {
            modified = modified.trim();
            for (int i = 0; i < 2; i++)
            {
                modified = LEADING_QUOTED.matcher(modified).replaceAll("");
                modified = LEADING_PUNCTUATION.matcher(modified).replaceAll("");
                modified = new StringBuilder(modified).reverse().toString();
            }
            modified = MULTI_SPACE.matcher(modified).replaceAll(" ");
            if (!format.equals(modified))
                format = modified;
            else
                break;
        }
        return modified;
    }

    /**
     * Create formatting replacements for the template's source characters.
     *
     * @param fields The source characters
     */
    private void buildReplacements(char[] fields)
    {
        String replacement;
        char c;
        int count;

        for (char f : fields)
        {
            c = f;
            char ri = localizedChar(c);
            // Counts every occurrence, contiguous or not: for 'M' in "yMMMd", 5 - 2 = 3, so the
            // replacement is the localized 'M' repeated three times.
            count = this.template.length() - this.template.replace(String.valueOf(c), "").length();
            if (count > 0)
            {
                char[] r = new char[count];
                Arrays.fill(r, ri);
                replacement = new String(r);
            }
            else
                replacement = null;
            // Only letters present in the template get entries, so a null from replacementFor
            // means the template lacks that letter.
            if (replacement != null)
                this.replacements.put(c, replacement);
        }
    }

    /**
     * Add replacement for source character, if one exists.
     *
     * @param parts  Accumulator of local pattern strings
     * @param source Source character
     */
    private void addReplacement(List<String> parts, char source)
    {
        String replacement = replacementFor(source);
        if (replacement != null)
            parts.add(replacement);
    }

    private static List<MatchResult> findMatches(String source, Pattern pattern)
    {
        List<MatchResult> result = new ArrayList<MatchResult>();
        Matcher m = pattern.matcher(source);
        while (m.find())
            result.add(m.toMatchResult());
        return result;
    }

    private static List<MatchResult> findMatches(String source, String pattern)
    {
        return findMatches(source, Pattern.compile(pattern));
    }

    /**
     * Half-open overlap test; returns the first overlapping match in list order, or null.
     */
    private static MatchResult findOverlap(MatchResult candidate, List<MatchResult> matches)
    {
        MatchResult result = null;
        for (MatchResult match : matches)
            if ((candidate.start() < match.end()) && (candidate.end() > match.start()))
            {
                result = match;
                break;
            }
        return result;
    }

    private static boolean overlaps(MatchResult candidate, List<MatchResult> matches)
    {
        return findOverlap(candidate, matches) != null;
    }

    /**
     * With endMatch false, it drops every match starting at or after position and returns the last
     * one starting exactly there. With endMatch true, it drops every match ending at or after
     * position and returns the last one ending exactly there. The dropped ranges lie in text that
     * has already been edited.
     */
    private FormatRange removeMatchesAt(List<MatchResult> matches, int position, boolean endMatch)
    {
        FormatRange result = null;
        for (int i = 0; i < matches.size(); )
        {
            MatchResult match = matches.get(i);
            if ((endMatch && (match.end() == position)) || ((!endMatch) && (match.start() == position)))
                result = new FormatRange(match, "");
            if ((match.end() >= position) && ((match.start() >= position) || endMatch))
                matches.remove(i);
            else
                i++;
        }
        return result;
    }

    /**
     * Finds the ranges of the pattern field that are to be replaced.
     *
     * @param format   The format to test
     * @param oldField The old field
     * @return The ranges to be replaced
     */
    private List<FormatRange> matchesForField(String format, char oldField)
    {
        List<FormatRange> matches = new ArrayList<FormatRange>();

        char localField = localizedChar(oldField);
        String replacementField = replacementFor(oldField);
        // Finds runs of the localized letter in the localized pattern, for example "MMMM" in
        // "EEEE, MMMM d, y".
        List<MatchResult> fieldMatches = findMatches(format, String.valueOf(localField) + "+");

        for (MatchResult match : fieldMatches)
        {
            FormatRange mpe = null;
            // Runs inside literals, such as letters inside a quoted word, are never edited.
            if (!overlaps(match, this.literalRanges))
            {
                if (replacementField == null)
                {
                    MatchResult overlap = findOverlap(match, this.parenthesizedRanges);
                    // A letter absent from the template is deleted, along with its whole enclosing
                    // parenthesized group if there is one.
                    mpe = (overlap == null) ? new FormatRange(match, "") : new FormatRange(overlap, "");
                }
                else if ((match.end() - match.start()) > replacementField.length())
                    mpe = new FormatRange(match, replacementField);
            }
            if (mpe != null)
                matches.add(mpe);
        }
        return matches;
    }

    /**
     * Localize the format pattern according to locale.
     *
     * @param format The source pattern
     * @param fields The fields to localize
     * @return The localized format pattern
     */
    private String localizeFormat(SimpleDateFormat format, char[] fields)
    {
        // The localized pattern uses the locale's own letters, which is why field letters go
        // through localizedChar first.
        String f = format.toLocalizedPattern();
        String formatString = "Template = %s | Initial Format = %s | Localized Format = %s";
        String.format(formatString, this.template, format.toPattern(), f);
        StringBuilder modifiedFormat = new StringBuilder(f);

        List<FormatRange> parts = new ArrayList<LocalizedDateFormat.FormatRange>();
        List<MatchResult> punctuationRanges = findMatches(f, PUNCTUATION);
        this.parenthesizedRanges = findMatches(f, PARENTHESIZED);
        this.literalRanges = findMatches(f, QUOTED_LITERAL);
        // Literal ranges combine quoted text, non-ASCII characters and punctuation, so field
        // matching and the deletions below both skip them.
        this.literalRanges.addAll(findMatches(f, NON_BASIC_LATIN));
        this.literalRanges.addAll(punctuationRanges);

        for (char c : fields)
        {
            parts.addAll(matchesForField(f, c));
        }
        // Descending order means each edit shifts only text already processed, so earlier offsets
        // stay valid.
        Collections.sort(parts, RANGE_ORDER);

        // For "EEEE, MMMM d, y" and template "yMMMd", "MMMM" at 6 becomes "MMM", then "EEEE" at 0
        // is deleted along with the comma at 4, giving " MMM d, y", which cleanPattern trims to
        // "MMM d, y".
        for (FormatRange range : parts)
        {
            formatString = "About to replace the range: %s";
            String.format(formatString, range.describe(modifiedFormat.toString()));

            if (range.replacement.isEmpty())
            {
                // On deletion, a literal starting right after the field, such as the comma after
                // "EEEE", goes first; it lies after the range, so the range's offsets are
                // unaffected.
                FormatRange literal = removeMatchesAt(this.literalRanges, range.end, false);
                if (literal != null)
                {
                    modifiedFormat.replace(literal.start, literal.end, "");
                    formatString = "Just removed the suffixed literal range %s. Resulting format = %s";
                    String.format(formatString, literal.toString(), modifiedFormat.toString());
                }
            }

            modifiedFormat.replace(range.start, range.end, range.replacement);

            formatString = "Just replaced the range %s. Resulting format = %s";
            String.format(formatString, range.toString(), modifiedFormat.toString());
            // Literal ranges at or after the edit now carry stale offsets.
            removeMatchesAt(this.literalRanges, range.start, false);
            if (range.replacement.isEmpty())
            {
                // On deletion, punctuation ending where the field began is removed as well.
                FormatRange punctuation = removeMatchesAt(punctuationRanges, range.start, true);
                if (punctuation != null)
                {
                    formatString = "About to remove the prefixed punctuation range %s.";
                    String.format(formatString, punctuation.describe(modifiedFormat.toString()));
                    modifiedFormat.replace(punctuation.start, punctuation.end, "");
                    formatString = "Resulting format = %s";
                    String.format(formatString, modifiedFormat.toString());
                    removeMatchesAt(this.literalRanges, punctuation.start, false);
                }
            }
        }
        formatString = "Modified localized format = %s";
        String.format(formatString, modifiedFormat.toString());

        String result = cleanPattern(modifiedFormat.toString());
        formatString = "Final best fit format = %s";
        String.format(formatString, result);
        return result;
    }

    /**
     * Build the best-fit time pattern for the locale.
     *
     * @return The time pattern.
     */
    private String buildTimePattern()
    {
        // A template with no time letters adds no time part.
        if (!hasAnyReplacement(TIME_FIELDS))
            return "";

        DateFormat df = DateFormat.getTimeInstance(DateFormat.LONG, this.locale);

        // If the locale's time format is not a SimpleDateFormat, a fallback is built from the
        // replacements, for example "h:mm:ss.SSS z", or "h:mm" for template "hmm".
        if (df instanceof SimpleDateFormat)
            return localizeFormat((SimpleDateFormat) df, TIME_FIELDS);

        // Parse the pieces into a single pattern

        StringBuilder localPattern = new StringBuilder();

        String fractionalSeconds = replacementFor('S');
        String timeZone = replacementFor('z');

        // Hours, minutes, seconds

        List<String> parts = new ArrayList<String>();
        addReplacement(parts, 'h');
        addReplacement(parts, 'm');
        addReplacement(parts, 's');

        String separator = ":";
        // One ":" goes between each pair of parts, so three parts give two separators.
        int separatorCount = parts.size() - 1;

        for (String part : parts)
        {
            localPattern.append(part);
            if (separatorCount > 0)
            {
                localPattern.append(separator);
                separatorCount--;
            }
        }

        if (fractionalSeconds != null)
        {
            localPattern.append(".");
            localPattern.append(fractionalSeconds);
        }

        if (timeZone != null)
        {
            if (localPattern.length() > 0)
                localPattern.append(" ");

            localPattern.append(timeZone);
        }

        return localPattern.toString();
    }

    /**
     * Build the best-fit date and time format for the locale.
     *
     * @return The date format, or null if it could not be created.
     */
    private Format buildDatePattern()
    {
        Format result = null;
        String datePattern;

        if (!hasAnyReplacement(DATE_FIELDS))
            datePattern = "";
        else
        {
            // Starts from the full date style, the longest pattern, so the edits only need to
            // shrink or delete fields.
            DateFormat df = DateFormat.getDateInstance(DateFormat.FULL, this.locale);

            if (df instanceof SimpleDateFormat)
                datePattern = localizeFormat((SimpleDateFormat) df, DATE_FIELDS);
            else
            {
                // Parse the pieces into a single pattern

                StringBuilder localPattern = new StringBuilder();

                // The fallback yields, for example, "EEEE, yyyy-MM-dd" for template
                // "EEEEyyyyMMdd".
                String dayOfWeek = replacementFor('E');

                // Year, month, day

                List<String> parts = new ArrayList<String>();
                addReplacement(parts, 'y');
                addReplacement(parts, 'M');
                addReplacement(parts, 'd');

                String separator = "-";
                int separatorCount = parts.size() - 1;

                // Day of week

                if (dayOfWeek != null)
                {
                    localPattern.append(dayOfWeek);

                    if (!parts.isEmpty())
                        localPattern.append(", ");
                }

                for (String part : parts)
                {
                    localPattern.append(part);
                    if (separatorCount > 0)
                    {
                        localPattern.append(separator);
                        separatorCount--;
                    }
                }

                datePattern = localPattern.toString();
            }
        }

        // Joined with a space and cleaned, so an empty half leaves no stray space: "" plus "h:mm"
        // gives "h:mm".
        String date = cleanPattern(datePattern + " " + buildTimePattern());

        // A zh_CN pattern that begins with the AM/PM letter 'a' is built with zh_TW symbols.
        if (this.locale.equals(Locale.SIMPLIFIED_CHINESE) && date.startsWith("a"))
            result = new SimpleDateFormat(date, Locale.TRADITIONAL_CHINESE);
        else
        {
            // A pattern SimpleDateFormat rejects yields null, which makes getDateFormat retry with
            // English.
            try
            {
                result = new SimpleDateFormat(date, this.locale);
            }
            catch(Exception e)
            {
                e.getMessage();
                result = null;
            }
        }
        return result;
    }

    /**
     * Builds the localized replacements for the template's date and time fields.
     *
     * @param template The template
     * @param locale   The locale.
     */
    private LocalizedDateFormat(String template, Locale locale)
    {
        // Only the first instance creates the shared comparator; later ones reuse it.
        if (RANGE_ORDER == null)
            RANGE_ORDER = Collections.reverseOrder(this. new MatchRangeComparator());

        if (locale == null)
            this.locale = Locale.getDefault();
        else
            this.locale = locale;

        this.template = template;

        // localPatternChars must be set before buildReplacements, which calls localizedChar.
        DateFormatSymbols dfs = DateFormatSymbols.getInstance(this.locale);
        this.localPatternChars = dfs.getLocalPatternChars();
        this.replacements = new HashMap<Character, String>();

        buildReplacements(DATE_FIELDS);
        buildReplacements(TIME_FIELDS);
    }

    /**
     * Returns the best-fit format of the template for the default locale.
     *
     * @param template The template to be converted
     * @return The converted format.
     */
    public static Format getDateFormat(String template)
    {
        return getDateFormat(template, Locale.getDefault());
    }

    /**
     * Convenience method for getting format.
     *
     * @return The format, cached if available.
     */
    @SuppressLint("NewApi")
    public static Format getDateFormat(String template, Locale locale)
    {
        if (locale == null)
            locale = Locale.getDefault();

        String key = String.format("%s|%s", locale.toString(), template);
        Format result = FORMAT_CACHE.get(key);

        if (result == null)
        {
            // Below API 18, the platform's best-pattern method is not used, so the pattern is
            // built here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                result = (new LocalizedDateFormat(template, locale)).buildDatePattern();
                if (result == null)
                    result = new LocalizedDateFormat(template, Locale.ENGLISH).buildDatePattern();
            }
            else
            {
                // The platform picks the locale's best pattern for the template.
                String d = android.text.format.DateFormat.getBestDateTimePattern(locale, template);
                if (locale.equals(Locale.SIMPLIFIED_CHINESE) && d.startsWith("a"))
                    result = new SimpleDateFormat(d, Locale.TRADITIONAL_CHINESE);
                else
                    result = new SimpleDateFormat(d, locale);
            }
            FORMAT_CACHE.put(key, result);
        }
        return result;
    }
}
