// Stand-in for the app's orders server, for tests and tries on this machine: reading request fields.
package ordersserver;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fields of one request: the query string, then a form-urlencoded body (Volley's getParams)
 * or a multipart/form-data body (Apache HttpMime's MultipartEntity: text parts and file parts).
 */
final class RequestData {

    /** One file part of a multipart body. */
    static final class Upload {
        final String fileName;
        final byte[] bytes;

        Upload(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    /** Query parameters only (action, from, token). */
    final Map<String, String> query = new LinkedHashMap<>();
    /** Query parameters and body fields; a body field wins over a query parameter of the same name. */
    final Map<String, String> fields = new LinkedHashMap<>();
    /** File parts by part name, in body order. */
    final Map<String, Upload> files = new LinkedHashMap<>();

    static RequestData read(String rawQuery, String contentType, byte[] body) {
        RequestData r = new RequestData();
        parseUrlEncoded(rawQuery, r.query);
        r.fields.putAll(r.query);
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (type.startsWith("multipart/")) {
            parseMultipart(body, boundaryOf(contentType), r);
        } else if (body.length > 0) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), r.fields);
        }
        return r;
    }

    /** The field's value, trimmed, or "" when absent. */
    String get(String name) {
        String v = fields.get(name);
        return v == null ? "" : v.trim();
    }

    static void parseUrlEncoded(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String boundaryOf(String contentType) {
        Matcher m = Pattern.compile("boundary=(\"([^\"]+)\"|[^;\\s]+)", Pattern.CASE_INSENSITIVE).matcher(contentType);
        if (!m.find()) {
            throw new IllegalArgumentException("multipart body without a boundary");
        }
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    private static final Pattern DISPOSITION_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    /**
     * Splits the body at "--boundary" lines. Each part is headers, an empty line, then content up
     * to the CRLF before the next delimiter. A part with a filename is a file, others are text.
     */
    static void parseMultipart(byte[] body, String boundary, RequestData into) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int afterDelimiter = pos + delimiter.length;
            if (afterDelimiter + 1 < body.length && body[afterDelimiter] == '-' && body[afterDelimiter + 1] == '-') {
                return; // closing delimiter
            }
            int headersStart = afterDelimiter + 2; // skip CRLF
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0) {
                return;
            }
            int contentStart = headersEnd + 4;
            int contentEnd = indexOf(body, nextDelimiter, contentStart);
            if (contentEnd < 0) {
                return;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            String name = null;
            String fileName = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                    Matcher m = DISPOSITION_PARAM.matcher(line);
                    while (m.find()) {
                        if (m.group(1).equalsIgnoreCase("name")) {
                            name = m.group(2);
                        } else if (m.group(1).equalsIgnoreCase("filename")) {
                            fileName = m.group(2);
                        }
                    }
                }
            }
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(body, contentStart, contentEnd - contentStart);
            if (name != null) {
                if (fileName == null) {
                    into.fields.put(name, new String(content.toByteArray(), StandardCharsets.UTF_8));
                } else if (!fileName.isEmpty()) {
                    into.files.put(name, new Upload(fileName, content.toByteArray()));
                }
            }
            pos = contentEnd + 2; // the delimiter after the CRLF
        }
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
