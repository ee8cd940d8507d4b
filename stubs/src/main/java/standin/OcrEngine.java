// Stand-in for the OCR server: it reads an image as the text printed on it (the file's bytes as UTF-8)
// and finds a bill's fields in the lines "name: value" (or "name：value"); other lines go to "text".
package standin;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class OcrEngine {
    private OcrEngine() {
    }

    public static Map<String, String> recognizeBill(byte[] image) {
        Map<String, String> fields = new LinkedHashMap<>();
        StringBuilder text = new StringBuilder();
        for (String line : new String(image, StandardCharsets.UTF_8).split("\\r?\\n")) {
            String[] kv = line.split("[:：]", 2);
            if (kv.length == 2 && !kv[0].trim().isEmpty()) {
                fields.put(kv[0].trim(), kv[1].trim());
            } else if (!line.trim().isEmpty()) {
                text.append(text.length() == 0 ? "" : "\n").append(line.trim());
            }
        }
        if (text.length() > 0) {
            fields.put("text", text.toString());
        }
        return fields;
    }
}
