package coldfusion.security;

/**
 * Encoding for JavaScript.
 */
public class JSEncodeUtils {

    /**
     * Escapes the text for a quoted JavaScript string: quotes, backslashes, line breaks, and '<' and '>' so that
     * it cannot close a script element.
     */
    public static String escapeForJSString(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
            case '\\': sb.append("\\\\"); break;
            case '\'': sb.append("\\'"); break;
            case '"': sb.append("\\\""); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '<': sb.append("\\x3C"); break;
            case '>': sb.append("\\x3E"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
