/*
 * Stands in for the app's backend: helper of KimsBackendStub that parses a multipart/form-data
 * request body (RFC 7578) into its named parts, for the Proceed/Upload* endpoints.
 */
package sk.jaltara.kims.stub;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

final class Multipart {

    static final class Part {
        final String name;
        final String fileName; // null for a plain field
        final byte[] bytes;

        Part(String name, String fileName, byte[] bytes) {
            this.name = name;
            this.fileName = fileName;
            this.bytes = bytes;
        }

        String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    private Multipart() {
    }

    /** Parts by field name; throws IllegalArgumentException for a body that is not well formed. */
    static Map<String, Part> parse(String contentType, byte[] body) {
        String boundary = contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")
                ? null : param(contentType, "boundary");
        if (boundary == null || boundary.isEmpty()) {
            throw new IllegalArgumentException("not multipart/form-data with a boundary");
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] bodyDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf = {'\r', '\n'};
        byte[] headEnd = {'\r', '\n', '\r', '\n'};
        Map<String, Part> parts = new LinkedHashMap<>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            pos += delimiter.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
                return parts; // closing delimiter
            }
            int lineEnd = indexOf(body, crlf, pos);
            int headersEnd = lineEnd < 0 ? -1 : indexOf(body, headEnd, lineEnd);
            if (headersEnd < 0) {
                break;
            }
            // headers are the lines between the delimiter line and the blank line
            String headers = headersEnd == lineEnd ? "" : new String(body, lineEnd + 2, headersEnd - lineEnd - 2, StandardCharsets.UTF_8);
            int start = headersEnd + 4;
            int end = indexOf(body, bodyDelimiter, start);
            if (end < 0) {
                break;
            }
            String disposition = header(headers, "Content-Disposition");
            String name = disposition == null ? null : param(disposition, "name");
            if (name == null) {
                throw new IllegalArgumentException("part without a form-data name");
            }
            // A repeated field name keeps only its last part here, while RFC 7578 lets a form send
            // several parts under the same name.
            parts.put(name, new Part(name, param(disposition, "filename"), Arrays.copyOfRange(body, start, end)));
            pos = end + 2;
        }
        throw new IllegalArgumentException("multipart body is not terminated");
    }

    private static String header(String headers, String name) {
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /** Value of a ;-separated header parameter, unquoted; null when absent. */
    private static String param(String header, String name) {
        int i = header.indexOf(';');
        while (i >= 0 && i < header.length()) {
            i++;
            while (i < header.length() && header.charAt(i) == ' ') {
                i++;
            }
            int eq = header.indexOf('=', i);
            if (eq < 0) {
                return null;
            }
            String key = header.substring(i, eq).trim();
            StringBuilder value = new StringBuilder();
            i = eq + 1;
            if (i < header.length() && header.charAt(i) == '"') {
                for (i++; i < header.length() && header.charAt(i) != '"'; i++) {
                    if (header.charAt(i) == '\\' && i + 1 < header.length()) {
                        i++;
                    }
                    value.append(header.charAt(i));
                }
                i = header.indexOf(';', i);
            } else {
                int semi = header.indexOf(';', i);
                value.append(header, i, semi < 0 ? header.length() : semi);
                i = semi;
            }
            if (key.equalsIgnoreCase(name)) {
                return value.toString().trim();
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
