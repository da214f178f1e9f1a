/*
 * Stand-in for the update server, not part of JalriLin: it serves the files of the folder named on
 * its command line over HTTP, among them the update descriptor and the archives it names.
 *
 *   java -cp stubs/target/classes stubs.UpdateServer 8181 stubs/updates
 *   UpdateURL=http://127.0.0.1:8181/update.xml
 */
package stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UpdateServer extends MiniHttpServer {

    private final Path folder;

    public UpdateServer(String folder) {
        this.folder = Paths.get(folder).toAbsolutePath().normalize();
    }

    protected Response handle(Request request) throws IOException {
        Path file = folder.resolve(request.path.substring(1)).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            return new Response(404, "text/plain", "Not found: " + request.path);
        }
        return new Response(200, "application/octet-stream", Files.readAllBytes(file));
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        new UpdateServer(args[1]).start("127.0.0.1", Integer.parseInt(args[0]));
        Thread.currentThread().join();
    }
}
