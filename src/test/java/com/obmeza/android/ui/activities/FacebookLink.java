package com.obmeza.android.ui.activities;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

/**
 * Leaves a user linked to Facebook in the database, as a Facebook sign-up on a phone that reaches
 * Facebook would have. parse-server checks every Facebook token with Facebook, which is out of
 * reach here, so the row is written with SQL (psql, the database of stubs/server/run.sh).
 */
final class FacebookLink {

    private FacebookLink() {
    }

    static void linkOnServer(String userId, String facebookId) throws Exception {
        Process psql = new ProcessBuilder("psql", "postgresql://obmeza:obmeza@127.0.0.1:5433/obmeza",
                "-q", "-v", "ON_ERROR_STOP=1", "-v", "uid=" + userId, "-v", "fb=" + facebookId)
                .redirectErrorStream(true).start();
        OutputStream in = psql.getOutputStream();
        in.write(("UPDATE \"_User\" SET \"authData\" = jsonb_build_object('facebook', jsonb_build_object("
                + "'id', :'fb', 'access_token', 'token-' || :'fb', 'expiration_date', '2030-01-01T00:00:00.000Z'))"
                + " WHERE \"objectId\" = :'uid';\n").getBytes(StandardCharsets.UTF_8));
        in.close();
        InputStream out = psql.getInputStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n = out.read(buffer); n > 0; n = out.read(buffer)) {
            text.write(buffer, 0, n);
        }
        assertEquals(text.toString("UTF-8"), 0, psql.waitFor());
    }
}
