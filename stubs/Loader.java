import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Stand-in for the ad service's client that AdTask uses: read(path) gives a resource as UTF-8 text,
 * fetch(host, query) does an HTTP GET of http://host/query and gives the body.
 */
public final class Loader {

    static String read(String path) {
        try {
            InputStream in = Loader.class.getResourceAsStream(path);
            try {
                return new String(readAll(in), "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    static String fetch(String host, String query) throws IOException {
        HttpConnection conn = (HttpConnection) Connector.open("http://" + host + "/" + query);
        try {
            conn.setRequestMethod(HttpConnection.GET);
            InputStream in = conn.openInputStream();
            try {
                return new String(readAll(in), "UTF-8");
            } finally {
                in.close();
            }
        } finally {
            conn.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
