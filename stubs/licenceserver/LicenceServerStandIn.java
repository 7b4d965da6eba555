// Stand-in for the vendor's licence server (android_trial_licence.php), which can't be had here.
// It listens on this machine only and always refuses: every request gets a one-character status
// code, never an activation code. The code is "5" (trial already used) unless the test that
// starts it picks another. It keeps the form bodies it received in memory, where a test can read
// them. A test points RequestTrialLicenceKeyTask at it with the system property
// "fontel.licence_server_url" set to getUrl().
package licenceserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LicenceServerStandIn {
    private final HttpServer server;
    private final char refusalCode;
    private final List<String> requests = new ArrayList<>();

    public LicenceServerStandIn() throws IOException {
        this('5');
    }

    public LicenceServerStandIn(char refusalCode) throws IOException {
        this.refusalCode = refusalCode;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/android_trial_licence.php", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0)
                body.write(buffer, 0, read);
            synchronized (requests) {
                requests.add(body.toString(StandardCharsets.UTF_8.name()));
            }
            byte[] answer = String.valueOf(this.refusalCode).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        server.start();
    }

    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort()
                + "/android_trial_licence.php";
    }

    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
