/*
 * Part of the gateway replacement: the images it serves under /img/ (banners, QR codes): a picture
 * the app uploaded and the gateway stored under that name (table "images"), else a plain
 * placeholder, one solid colour per name.
 */
package gateway;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
        BufferedImage image = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xFF) / 255f, 0.5f, 0.8f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
