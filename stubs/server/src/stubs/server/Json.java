/*
 * Part of the stand-in for the remote servers the app calls (see StandInServers).
 * A small JSON reader and writer on JDK types only (Map, List, String, Double, Boolean, null), so
 * the servers need no parser from the Android classes they run beside.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

    private final String mText;
    private int mPos;

    private Json(String text) {
        mText = text;
    }

    static Object parse(String text) {
        return new Json(text).value();
    }

    /** A JSON object from alternating names and values, in that order. */
    static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return (List<Object>) o;
    }

    private Object value() {
        char c = next();
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            if (next() != '}') {
                mPos--;
                do {
                    next();
                    String name = string();
                    next();
                    map.put(name, value());
                } while (next() == ',');
            }
            return map;
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            if (next() != ']') {
                mPos--;
                do {
                    list.add(value());
                } while (next() == ',');
            }
            return list;
        }
        if (c == '"') {
            return string();
        }
        mPos--;
        for (String word : new String[] { "true", "false", "null" }) {
            if (mText.startsWith(word, mPos)) {
                mPos += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = mPos;
        while (mPos < mText.length() && "+-.0123456789eE".indexOf(mText.charAt(mPos)) >= 0) {
            mPos++;
        }
        // Every number comes back as a Double, so 1001 parses as 1001.0; write turns a whole
        // Double back into plain digits, 1001, while JSON itself has a single number type.
        return Double.valueOf(mText.substring(start, mPos));
    }

    /** The next character that is not white space, consumed. */
    private char next() {
        while (Character.isWhitespace(mText.charAt(mPos))) {
            mPos++;
        }
        return mText.charAt(mPos++);
    }

    /** A string whose opening quote has been consumed. */
    private String string() {
        StringBuilder sb = new StringBuilder();
        for (char c = mText.charAt(mPos++); c != '"'; c = mText.charAt(mPos++)) {
            if (c == '\\') {
                c = mText.charAt(mPos++);
                if (c == 'u') {
                    c = (char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16);
                    mPos += 4;
                } else if ("bfnrt".indexOf(c) >= 0) {
                    c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    static String write(Object o) {
        StringBuilder sb = new StringBuilder();
        write(o, sb);
        return sb.toString();
    }

    private static void write(Object o, StringBuilder sb) {
        if (o instanceof Map) {
            sb.append('{');
            for (Map.Entry<String, Object> e : map(o).entrySet()) {
                if (sb.charAt(sb.length() - 1) != '{') sb.append(',');
                write(e.getKey(), sb);
                sb.append(':');
                write(e.getValue(), sb);
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            for (Object item : list(o)) {
                if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
                write(item, sb);
            }
            sb.append(']');
        } else if (o instanceof String) {
            sb.append('"');
            for (char c : ((String) o).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20 || c > 0x7e) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        } else if (o instanceof Double && (Double) o == Math.rint((Double) o)) {
            sb.append(((Double) o).longValue());
        } else {
            sb.append(o);
        }
    }
}
