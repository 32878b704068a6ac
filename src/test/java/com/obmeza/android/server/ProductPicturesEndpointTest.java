/*
 * Checks that an uploaded picture comes back at full size from the product image endpoint, and
 * resized by the thumbnail proxy for both a product image and a user avatar. upload draws a
 * one-colour PNG, posts it to the local Parse file endpoint with the master key, and returns the
 * File field JSON. That JSON is stored as the seller's avatar and as the product's first image.
 * get fetches a URL, requires HTTP 200 and decodes the body with ImageIO; read drains any
 * connection's stream into a byte array. Checking a centre pixel's colour shows the content
 * survived scaling, not only the size.
 */
package com.obmeza.android.server;

import com.obmeza.android.ParseMaster;

import org.json.JSONObject;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;

/**
 * The pictures of the product stand-in (stubs/server/rest/product.js): the stored picture of a
 * product or a user, through the timthumb proxy resized as asked (both sides crop to fill, one
 * side keeps the proportions).
 */
public class ProductPicturesEndpointTest {

    /**
     * getRGB returns packed ARGB ints, so this constant carries its alpha byte too, making it
     * comparable with decoded pixels.
     */
    private static final int RED = 0xffcc3344;

    @Test
    public void storedPicturesServedAndResizedAsAsked() throws Exception {
        // The same File JSON goes on both rows below, so both endpoints serve the same 160x80
        // bytes.
        JSONObject photo = upload(160, 80, RED);
        // nanoTime in the username keeps repeated runs from colliding with an account that already
        // exists.
        String sellerId = ParseMaster.create("_User", new JSONObject().put("username", "fotos" + System.nanoTime() + "@x.example")
                .put("password", "segredo").put("avatar", photo));
        String productId = ParseMaster.create("Products", new JSONObject().put("name", "Abajur").put("status", 1)
                .put("user", ParseMaster.pointer("_User", sellerId)).put("image_0", photo));

        BufferedImage whole = get("http://api.marketplace.example/v1/api/product/" + productId + "/image");
        assertEquals(160, whole.getWidth());
        assertEquals(80, whole.getHeight());
        // Pixel (80, 40) is the centre of the 160x80 picture.
        assertEquals(RED, whole.getRGB(80, 40));

        String productImage = "http://api.marketplace.example/v1/api/product/" + productId + "/image";
        // With both h and w, 160x80 is cropped to fill 50x50; the centre (25, 25) still falls in
        // the single-colour area.
        BufferedImage square = get("http://img.marketplace.example/timthumb/timthumb.php?src=" + productImage + "&h=50&w=50");
        assertEquals(50, square.getWidth());
        assertEquals(50, square.getHeight());
        assertEquals(RED, square.getRGB(25, 25));

        BufferedImage avatar = get("http://img.marketplace.example/timthumb/timthumb.php?src="
                + "http://users.marketplace.example/fenix/api/user/" + sellerId + "/avatar&h=40");
        // Only h=40 is given, so the width keeps the 2:1 proportion: 160 * 40 / 80 = 80.
        assertEquals(80, avatar.getWidth());
        assertEquals(40, avatar.getHeight());
    }

    /** A one-colour PNG stored as a Parse file; answers the File field JSON. */
    private static JSONObject upload(int width, int height, int color) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, color);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/files/foto.png").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-Parse-Application-Id", "obmeza");
        connection.setRequestProperty("X-Parse-Master-Key", System.getenv("OBMEZA_MASTER_KEY") != null
                ? System.getenv("OBMEZA_MASTER_KEY") : "obmeza-master-local");
        connection.setRequestProperty("Content-Type", "image/png");
        // Needed before getOutputStream, or the connection refuses a request body.
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(png.toByteArray());
        out.close();
        // If the upload fails, getInputStream inside read throws on the error status, so the test
        // stops here.
        JSONObject file = new JSONObject(new String(read(connection), "UTF-8"));
        return new JSONObject().put("__type", "File").put("name", file.getString("name"));
    }

    private static BufferedImage get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The URL is the failure message, naming the request that failed.
        assertEquals(url, 200, connection.getResponseCode());
        // ImageIO.read returns null for bytes it cannot decode, which then fails at the caller's
        // getWidth.
        return ImageIO.read(new java.io.ByteArrayInputStream(read(connection)));
    }

    private static byte[] read(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // read returns -1 at end of stream; otherwise only the first n bytes of the buffer are
        // valid.
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
