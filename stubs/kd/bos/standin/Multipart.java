// Part of the API host stand-in: reads a multipart/form-data body (file parts as OpenApiFile, others as text).
package kd.bos.standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.openapi.common.result.OpenApiFile;

final class Multipart {

    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

    private Multipart() {
    }

    /**
     * Does less than a full multipart/form-data parser: each part's own Content-Type and transfer
     * encoding are ignored, a part with a filename becomes an OpenApiFile and any other becomes
     * UTF-8 text, and a repeated field name keeps only its last part.
     */
    static Map<String, Object> parse(byte[] body, String contentType) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
        byte[] delimiter = ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Object> fields = new HashMap<>();
        int start = indexOf(body, boundary.getBytes(StandardCharsets.ISO_8859_1), 0);
        while (start >= 0) {
            int headerStart = start + boundary.length() + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int end = indexOf(body, delimiter, headerStart);
            if (headerEnd < 0 || end < 0) {
                break;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headerEnd + 4, end);
            Matcher name = NAME.matcher(headers);
            if (name.find()) {
                Matcher fileName = FILE_NAME.matcher(headers);
                fields.put(name.group(1), fileName.find() ? new OpenApiFile(fileName.group(1), data)
                        : new String(data, StandardCharsets.UTF_8));
            }
            start = end + 2;
        }
        return fields;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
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
