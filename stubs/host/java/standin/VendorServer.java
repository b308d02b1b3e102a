// Stand-in for the vendor's update server: a MockWebServer on 127.0.0.1 set as the JVM's HTTP
// proxy, so the app's own URLs reach it. It serves stubs/server/ by URL path, and the Crane
// firmware image from firmware() (damaged when corruptFirmware is set); anything else is 404.
package standin;

import com.dorratec.camera.Crc16;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class VendorServer extends Dispatcher {
    static final String FIRMWARE_PATH = "/App/Crane/Crane_Firmware_V1.05.ptz";
    public final MockWebServer server = new MockWebServer();
    /** Serves the firmware image with one byte changed, as a damaged download. */
    public boolean corruptFirmware;

    public MockResponse dispatch(RecordedRequest request) {
        // A proxied request line carries the absolute URL (getPath() gives only "/" for it).
        String path = request.getRequestLine().split(" ")[1].replaceFirst("^https?://[^/]+", "").replaceFirst("\\?.*", "");
        try {
            File file = new File("stubs/server" + path);
            byte[] body = path.equals(FIRMWARE_PATH) ? firmware()
                    : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            if (corruptFirmware && path.equals(FIRMWARE_PATH)) body[100] ^= 1;
            if (body != null) return new MockResponse().setBody(new Buffer().write(body));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
        return new MockResponse().setResponseCode(404);
    }

    public static VendorServer start() throws IOException {
        VendorServer vendor = new VendorServer();
        vendor.server.setDispatcher(vendor);
        vendor.server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(vendor.server.getPort()));
        return vendor;
    }

    public void stop() throws IOException {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    /**
     * The Crane firmware image: "PTZ" header (total length, block count, flags 0x0001), two
     * blocks (length = data + 10, type, data, CRC16 of the data), then CRC16 of all before it.
     */
    public static byte[] firmware() {
        int[] sizes = {1000, 700};
        int total = 16 + 2;
        for (int size : sizes) total += size + 10;
        byte[] out = new byte[total];
        out[0] = 'P';
        out[1] = 'T';
        out[2] = 'Z';
        putLe(out, 4, total, 4);
        putLe(out, 8, sizes.length, 2);
        putLe(out, 12, 0x0001, 2);
        int offset = 16;
        for (int k = 1; k <= sizes.length; k++) {
            byte[] data = new byte[sizes[k - 1]];
            for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7 + k);
            putLe(out, offset, data.length + 10, 4);
            putLe(out, offset + 4, k, 2);
            System.arraycopy(data, 0, out, offset + 8, data.length);
            putLe(out, offset + 8 + data.length, Crc16.compute(data), 2);
            offset += data.length + 10;
        }
        byte[] head = new byte[total - 2];
        System.arraycopy(out, 0, head, 0, head.length);
        putLe(out, total - 2, Crc16.compute(head), 2);
        return out;
    }

    private static void putLe(byte[] b, int at, int value, int bytes) {
        for (int i = 0; i < bytes; i++) b[at + i] = (byte) (value >> (8 * i));
    }
}
