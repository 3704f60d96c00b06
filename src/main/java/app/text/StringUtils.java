/*
 * Null-tolerant helpers for character sequences: test whether any of a set of chars appears, count
 * non-overlapping substring occurrences, and compare a value against a list of candidates.
 * containsAny turns its search sequence into a char array for containsAnyChars. countMatches walks
 * the text through indexOf2, which searches on the String forms.
 */
package app.text;

public final class StringUtils {

    public static boolean containsAny(final CharSequence cs, final CharSequence searchChars) {
        if (searchChars == null) {
            return false;
        }
        return containsAnyChars(cs, toCharArray2(searchChars));
    }

    public static boolean containsAnyChars(final CharSequence cs, final char[] searchChars) {
        // A null or empty value on either side gives false rather than an exception.
        if (isEmpty(cs) || isEmptyArray(searchChars)) {
            return false;
        }
        final int csLength = cs.length();
        final int searchLength = searchChars.length;
        final int csLast = csLength - 1;
        final int searchLast = searchLength - 1;
        for (int i = 0; i < csLength; i++) {
            final char ch = cs.charAt(i);
            for (int j = 0; j < searchLength; j++) {
                if (searchChars[j] == ch) {
                    // A matching high surrogate counts only when the next char also matches, so a
                    // supplementary code point needs both halves; a high surrogate at the end of
                    // the search array matches on its own.
                    if (Character.isHighSurrogate(ch)) {
                        if (j == searchLast) {
                            return true;
                        }
                        // The check i < csLast keeps charAt(i + 1) inside the text.
                        if (i < csLast && searchChars[j + 1] == cs.charAt(i + 1)) {
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static int countMatches(final CharSequence str, final CharSequence sub) {
        if (isEmpty(str) || isEmpty(sub)) {
            return 0;
        }
        int count = 0;
        int pos = 0;
        while ((pos = indexOf2(str, sub, pos)) != -1) {
            count++;
            // Skipping past the whole match keeps counts non-overlapping: "aaaa" searched for "aa"
            // finds positions 0 and 2, giving 2.
            pos += sub.length();
        }
        return count;
    }

    public static boolean equalsAny(final CharSequence cs, final CharSequence[] searchCharSequences) {
        boolean result = false;
        // Two nulls count as equal; a null array with a non-null cs stays false.
        if (cs == null && searchCharSequences == null){
            result = true;
        }
        if (searchCharSequences != null) {
            for (final CharSequence searchCharSequence : searchCharSequences) {
                // equals is called on each candidate with cs as the argument, so every element
                // must be non-null; the loop stops at the first match.
                if (!result && !searchCharSequence.equals(cs)) {
                    result = false;
                }else {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public static int indexOf2(final CharSequence cs, final CharSequence searchChar, final int start) {
        return cs.toString().indexOf(searchChar.toString(), start);
    }

    public static boolean isEmpty(final CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    public static boolean isEmptyArray(final char[] array) {
        return array == null || array.length == 0;
    }

    public static char[] toCharArray2(final CharSequence cs) {
        // A String uses its own toCharArray; any other sequence is copied one char at a time.
        if (cs instanceof String) {
            return ((String) cs).toCharArray();
        }
        final int sz = cs.length();
        final char[] array = new char[cs.length()];
        for (int i = 0; i < sz; i++) {
            array[i] = cs.charAt(i);
        }
        return array;
    }

}
