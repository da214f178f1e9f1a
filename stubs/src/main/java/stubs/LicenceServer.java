/*
 * Stand-in for the licence server, not part of JalriLin. It takes the register POST (user, mac,
 * product, installtype), shows what it got, and always refuses: its EMLicenseResponse never holds
 * Status 1, nor a key.
 *
 *   java -cp stubs/target/classes stubs.LicenceServer 8180
 *   RegisterURL=http://127.0.0.1:8180/register.php
 */
package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LicenceServer extends MiniHttpServer {

    /** The form of every register request, in the order they came. */
    public final List<Map<String, String>> requests = new ArrayList<>();

    protected synchronized Response handle(Request request) {
        requests.add(request.params);
        System.out.println("Licence stand-in: " + request.method + " " + request.path + " " + request.params);
        return new Response(200, "text/xml",
                "<EMLicenseResponse><Status>0</Status><Result>0</Result></EMLicenseResponse>");
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        new LicenceServer().start("127.0.0.1", Integer.parseInt(args[0]));
        Thread.currentThread().join();
    }
}
