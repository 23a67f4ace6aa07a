// Stand-in for the maker's account server (and its SMS gateway), which can't be had here:
// the placeholder media it serves (solid-colour PNGs, short WAV tones, the two HTML pages)
// and the multipart reader for uploads.
package stubs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

final class Media {

    private Media() {
    }

    /** Colour picked from the image name, so every name gets its own colour. */
    static byte[] png(String name) throws IOException {
        int h = name.hashCode() & 0x7fffffff;
        Color color = Color.getHSBColor((h % 360) / 360f, 0.45f + (h / 360 % 40) / 100f, 0.85f);
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Two seconds of 8 kHz 8-bit mono sine tone, pitch picked from the name. */
    static byte[] wav(String name) {
        int rate = 8000;
        int n = rate * 2;
        double freq = 330 + (name.hashCode() & 0x7fffffff) % 440;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + n);
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        le(out, 36 + n, 4);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le(out, 16, 4);
        le(out, 1, 2);          // PCM
        le(out, 1, 2);          // mono
        le(out, rate, 4);
        le(out, rate, 4);       // byte rate
        le(out, 1, 2);          // block align
        le(out, 8, 2);          // bits per sample
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        le(out, n, 4);
        for (int i = 0; i < n; i++) {
            out.write(128 + (int) (60 * Math.sin(2 * Math.PI * freq * i / rate)));
        }
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((v >> (8 * i)) & 0xff);
        }
    }

    static String page(String name) {
        String title;
        String body;
        if (name.equals("privacy.html")) {
            title = "Privacy Policy";
            body = "<p>We keep your phone number, profile, interests, bound devices and albums "
                    + "to provide the service. We do not sell them.</p>"
                    + "<p>You can delete your account at any time from About; all its data is then removed.</p>";
        } else if (name.equals("agreement.html")) {
            title = "User Agreement";
            body = "<p>By logging in you agree to use the app and the devices you bind "
                    + "for personal listening only.</p>"
                    + "<p>Album cards are bound to the first account that scans them.</p>";
        } else {
            return null;
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    /**
     * Returns {fileName, bytes} of the multipart/form-data part with the given name, or null.
     * Bytes are carried through ISO-8859-1, which maps each byte to one char and back.
     */
    static Object[] part(String contentType, byte[] body, String partName) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String boundary = "--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            if (!headers.contains("name=\"" + partName + "\"")) {
                continue;
            }
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String fileName = "upload";
            int f = headers.indexOf("filename=\"");
            if (f >= 0) {
                fileName = headers.substring(f + 10, headers.indexOf('"', f + 10));
            }
            return new Object[]{fileName, content.getBytes(StandardCharsets.ISO_8859_1)};
        }
        return null;
    }
}
