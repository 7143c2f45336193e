/*
 * Runs a small HTTP file server that serves files from a web directory and creates that directory
 * at startup if it is missing. main accepts connections forever and hands each socket to its own
 * virtual thread. HandleClient reads only the request line, maps the path to a file under the web
 * root, and writes either the file with a 200 header or an error page through SendErrorWeb. Every
 * response closes the connection.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Nweb {
    private static final int PORT = 8080;
    /**
     * Relative path, so it is resolved against the process working directory rather than the
     * location of this class.
     */
    private static final String WEB_ROOT = "../www";
    /**
     * All handlers share this executor, which starts a new virtual thread for each submitted task
     * instead of queueing tasks.
     */
    private static final ExecutorService threadpool = Executors.newVirtualThreadPerTaskExecutor();

    public static void main(String[] args) {
        File rootWeb=new File(WEB_ROOT);
        if (!rootWeb.exists()) {
            rootWeb.mkdir();
        }
        try (ServerSocket server = new ServerSocket(PORT)) {
            System.out.println("==========");
            System.out.println("Nweb - 1.1");
            System.out.println("==========");
            System.out.println("The server run on http://localhost:" + PORT + " in the port : " + PORT);
    
            // The loop has no normal exit; an IOException from accept ends it, and the try block
            // then closes the server socket.
            while (true) {
                Socket socketClient=server.accept();
                threadpool.submit(() ->{
                    HandleClient(socketClient);
                });
            }
        } catch (IOException e) {
            System.err.println("Error in Nweb : "+e.getMessage());
        }
    }

    private static void HandleClient(Socket socketClient) {
        // Try-with-resources closes the socket after every outcome, including the early returns,
        // so each connection answers exactly one request.
        try (Socket client=socketClient;
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            BufferedOutputStream out = new BufferedOutputStream(client.getOutputStream());)
        {
            String RequestLine = in.readLine();
            if (RequestLine == null || RequestLine.isEmpty()) {
                return;
            }
            // For example, "GET /a.html HTTP/1.1" gives parts[1] = "/a.html"; the header lines
            // after the request line are never read.
            String[] parts = RequestLine.split(" ");
            if (parts.length < 2) return;
            // Drop the query string and decode the %-escapes of the path; a + in a path stays a +
            String RelativeRequest = URLDecoder.decode(parts[1].split("\\?", 2)[0].replace("+", "%2B"), StandardCharsets.UTF_8);
            // The root path is served by the first .html file found in the web root
            if (RelativeRequest.equals("/")) {
                // If no .html file exists, the request stays "/", which resolves to the root
                // directory itself and receives a 404.
                String file_index = search_file_web();
                if (file_index != null) {
                    RelativeRequest = file_index;
                }
            }
            // The root is made absolute and normalized so that the startsWith test below compares
            // it with a normalized path of the same form.
            Path WEB_PATH_DIR = Paths.get(WEB_ROOT).toAbsolutePath().normalize();
            // The "." prefix keeps a leading slash from making the path absolute; for example,
            // "/../x" becomes "./../x", normalizes to a path outside the root and is rejected.
            Path FILE_PATH = WEB_PATH_DIR.resolve("." + RelativeRequest).normalize();
            // Reject requests that resolve outside the web root
            if (!FILE_PATH.startsWith(WEB_PATH_DIR)) {
                SendErrorWeb(out, "403", "Forbidden", "<h1> ERROR 403 PERMISSION DENIED </h1>");
                return;
            }
            File file = FILE_PATH.toFile();
            if (!file.exists() || file.isDirectory()) {
                SendErrorWeb(out, "404", "Not Found", "<h1> File NOT FOUND </h1>");
                return;
            }
            // probeContentType returns null when it cannot determine a type, and in that case the
            // response falls back to text/html.
            String MIME_TYPE = Files.probeContentType(FILE_PATH);
            if (MIME_TYPE == null) {
                MIME_TYPE = "text/html";
            }
            long fileLength = Files.size(FILE_PATH);
            out.write("HTTP/1.1 200 OK\r\n".getBytes());
            out.write(("Content-Type: " + MIME_TYPE + "\r\n").getBytes());
            out.write(("Content-Length: " + fileLength + "\r\n").getBytes());
            out.write("Connection: close\r\n\r\n".getBytes());
            Files.copy(FILE_PATH, out);
            out.flush();

        } catch (IOException e) {
            System.err.println("Error in Nweb : "+e.getMessage());
        }
    }

    /**
     * The order of entries from listFiles is not specified, so when there are several .html files
     * the one chosen may vary; the method returns null when the directory cannot be listed or has
     * no match.
     */
    private static String search_file_web() {
        File root = new File(WEB_ROOT);
        File[] files = root.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".html")) {
                    return "/" + file.getName();
                }
            }
        }
        return null;
    }

    /**
     * Content-Length uses the character count, which matches the byte count for the ASCII bodies
     * passed here; write errors are logged here, so callers only need to return.
     */
    private static void SendErrorWeb(BufferedOutputStream out, String status, String msg, String cont) {
        try {
            out.write(("HTTP/1.1 " + status + " " + msg + "\r\n").getBytes());
            out.write("Content-Type: text/html\r\n".getBytes());
            out.write(("Content-Length: " + cont.length() +"\r\n").getBytes());
            out.write("Connection: Close\r\n\r\n".getBytes());
            out.write(cont.getBytes());
            out.flush(); 
        } catch (IOException e) {
            System.err.println("Nweb Exception : "+e.getMessage());
        }
    }
}
