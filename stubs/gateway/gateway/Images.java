/*
 * Part of the gateway replacement: the images it serves under /img/ (banners, QR codes, uploads): a
 * picture the app uploaded and the gateway stored under that name (table "images"); for a name
 * "qr-<text in URL-safe base64>", the QR code of that text; else a plain placeholder, one solid colour
 * per name.
 */
package gateway;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class Images {

    /** Keeps an uploaded picture (base64, as the app sends it) to be served as /img/name. */
    public static void store(State state, String name, String base64) {
        Map<String, String> image = new LinkedHashMap<String, String>();
        image.put("NAME", name);
        image.put("DATA", base64);
        state.table("images").add(image);
    }

    /** The bytes of the picture stored under this name; null if none. */
    public static byte[] stored(State state, String name) {
        synchronized (state) {
            for (Map<String, String> image : state.table("images")) {
                if (name.equals(image.get("NAME"))) {
                    return Base64.getMimeDecoder().decode(image.get("DATA"));
                }
            }
        }
        return null;
    }

    public static byte[] png(String name) throws IOException {
        if (name.startsWith("qr-") && name.endsWith(".png")) {
            return qr(new String(Base64.getUrlDecoder().decode(name.substring(3, name.length() - 4)),
                    StandardCharsets.UTF_8));
        }
        BufferedImage image = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xFF) / 255f, 0.5f, 0.8f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        return write(image);
    }

    /** The QR code of the text, black on white. */
    static byte[] qr(String text) throws IOException {
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        } catch (WriterException e) {
            throw new IOException(e);
        }
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        return write(image);
    }

    private static byte[] write(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
