/*
 * Stand-in for org.json.JSMin, which no package registry serves. Written from its one caller,
 * JsonTools.readJsonFile: it drops // and block comments and the whitespace between tokens, and
 * keeps string literals, with their escapes, as they are.
 */
package org.json;

public class JSMin {

    public static String jsmin(String text) {
        StringBuilder out = new StringBuilder(text.length());
        // Set when whitespace or a comment was skipped since the last character written.
        boolean skipped = false;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            char next = i + 1 < text.length() ? text.charAt(i + 1) : 0;
            if (c == '/' && next == '/') {
                while (i < text.length() && text.charAt(i) != '\n') i++;
                skipped = true;
            } else if (c == '/' && next == '*') {
                int end = text.indexOf("*/", i + 2);
                i = end < 0 ? text.length() : end + 2;
                skipped = true;
            } else if (Character.isWhitespace(c)) {
                i++;
                skipped = true;
            } else {
                // One space stays where two words would otherwise run together.
                if (skipped && out.length() > 0 && isWordChar(out.charAt(out.length() - 1)) && isWordChar(c)) out.append(' ');
                skipped = false;
                int start = i++;
                if (c == '"' || c == '\'') {
                    while (i < text.length() && text.charAt(i) != c) {
                        if (text.charAt(i) == '\\') i++;
                        i++;
                    }
                    i = Math.min(i + 1, text.length());
                }
                out.append(text, start, i);
            }
        }
        return out.toString();
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '\\' || c > 126;
    }
}
