/*
 * Starts the compiled Nweb class as a child java process working in target/run, after deleting any
 * leftover target/www tree, and blocks until its second stdout line arrives. Each test writes
 * files under target/www, sends one raw request line to localhost:8080 on a fresh socket, and
 * compares the whole reply. All tests share one server process and one web root, and stop() kills
 * the server after the last test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Runs Nweb as its own java process in target/run, so that its web root ../www is target/www.
class NwebTest {
    private static final Path WWW = Path.of("target/www").toAbsolutePath();
    private static Process server;
    private static String banner;

    @BeforeAll
    static void start() throws IOException {
        if (Files.exists(WWW)) {
            try (Stream<Path> old = Files.walk(WWW)) {
                // Reverse order puts children before their parents, so each directory is already
                // empty when File::delete runs; failed deletes are not reported.
                old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        File run = new File("target/run");
        run.mkdirs();
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        server = new ProcessBuilder(java, "-cp", new File("target/classes").getAbsolutePath(), "Nweb")
                .directory(run).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // The first line is discarded; only the second is kept as the banner.
        out.readLine();
        banner = out.readLine(); // printed once the port is bound
    }

    @AfterAll
    static void stop() throws InterruptedException {
        server.destroy();
        server.waitFor();
    }

    private static String send(String requestLine) throws IOException {
        try (Socket socket = new Socket("localhost", 8080)) {
            // The blank line after the request line ends the header block, so the server can
            // answer without waiting for more input.
            socket.getOutputStream().write((requestLine + "\r\n\r\n").getBytes());
            // readAllBytes returns only at end of stream, so the server must close the connection.
            // An empty string means it closed without writing anything.
            return new String(socket.getInputStream().readAllBytes());
        }
    }

    @Test
    void startMakesWebRootAndPrintsBanner() {
        assertEquals("Nweb - 1.1", banner);
        assertTrue(Files.isDirectory(WWW));
    }

    @Test
    void servesFileWithTypeAndLength() throws IOException {
        Files.writeString(WWW.resolve("style.css"), "p { color: red; }");
        // 17 is the byte count of "p { color: red; }".
        assertEquals("HTTP/1.1 200 OK\r\nContent-Type: text/css\r\nContent-Length: 17\r\n"
                + "Connection: close\r\n\r\np { color: red; }", send("GET /style.css HTTP/1.1"));
        Files.writeString(WWW.resolve("notes.nweb"), "hi");
        assertTrue(send("GET /notes.nweb HTTP/1.1").contains("Content-Type: text/html\r\nContent-Length: 2\r\n"));
        Files.writeString(WWW.resolve("my style.css"), "b {}");
        // Expects %20 to decode to the space in the file name and the ?v=2 query to be ignored
        // during lookup.
        assertTrue(send("GET /my%20style.css?v=2 HTTP/1.1").endsWith("\r\n\r\nb {}"));
    }

    @Test
    void rootServesTheHtmlFile() throws IOException {
        Files.writeString(WWW.resolve("index.html"), "<h1>home</h1>");
        String response = send("GET / HTTP/1.1");
        assertTrue(response.startsWith("HTTP/1.1 200 OK\r\n") && response.endsWith("<h1>home</h1>"), response);
    }

    @Test
    void missingFileOrFolderIsNotFound() throws IOException {
        Files.createDirectory(WWW.resolve("folder"));
        String missing = send("GET /missing.html HTTP/1.1");
        assertTrue(missing.startsWith("HTTP/1.1 404 Not Found\r\n") && missing.endsWith("<h1> File NOT FOUND </h1>"), missing);
        // A directory is expected to get the same 404 as a missing file.
        assertTrue(send("GET /folder HTTP/1.1").startsWith("HTTP/1.1 404 Not Found\r\n"));
    }

    @Test
    void pathOutsideWebRootIsForbidden() throws IOException {
        assertTrue(send("GET /../x HTTP/1.1").startsWith("HTTP/1.1 403 Forbidden\r\n"));
    }

    @Test
    void requestLineWithoutPathClosesConnection() throws IOException {
        // Neither an empty request line nor a method with no path should get any reply bytes.
        assertEquals("", send(""));
        assertEquals("", send("GET"));
    }
}
