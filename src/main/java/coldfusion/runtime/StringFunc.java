package coldfusion.runtime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * CFML string functions.
 */
public class StringFunc {

    /**
     * The 1-based position of substring in s at or after start, ignoring case; 0 when absent.
     */
    public static int FindNoCase(String substring, String s, int start) {
        Matcher m = Pattern.compile(Pattern.quote(substring), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(s);
        return start - 1 <= s.length() && m.find(Math.max(start - 1, 0)) ? m.start() + 1 : 0;
    }

    /**
     * Replaces the first ("ONE") or every ("ALL") occurrence of substring, ignoring case.
     */
    public static String ReplaceNoCase(String s, String substring, String replacement, String scope) {
        return replace(s, substring, replacement, scope, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    /**
     * Replaces the first ("ONE") or every ("ALL") occurrence of substring.
     */
    public static String Replace(String s, String substring, String replacement, String scope) {
        return replace(s, substring, replacement, scope, 0);
    }

    private static String replace(String s, String substring, String replacement, String scope, int flags) {
        Matcher m = Pattern.compile(Pattern.quote(substring), flags).matcher(s);
        String quoted = Matcher.quoteReplacement(replacement);
        return "ALL".equalsIgnoreCase(scope) ? m.replaceAll(quoted) : m.replaceFirst(quoted);
    }
}
