/*
 * Runs the stand-ins for the company's servers, the welder service and the upload server, on this
 * machine: one small HTTPS server on 127.0.0.1, port 443, with the stand-ins' own certificate
 * (-Dstandin.keystore). The build's settings point the servers' host names at 127.0.0.1
 * (-Djdk.net.hosts.file) and make the JVM trust that certificate (-Djavax.net.ssl.trustStore).
 * It reads each request itself, since the app's addresses start their paths with "//", which the
 * JDK's own HTTP server refuses.
 */
package uk.co.elririx.smartpressure.standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServers {

    public static final String PASSWORD = "standin";

    private static StandInServers running;

    public final WelderService welders = new WelderService();
    public final UploadServer uploads = new UploadServer();

    /** What a stand-in answers: an HTTP status and a text body. */
    static class Answer {
        final int status;
        final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /** Starts them once for this process; later calls give the same ones. */
    public static synchronized StandInServers start() throws Exception {
        if (running == null)
            running = new StandInServers();
        return running;
    }

    private StandInServers() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        ServerSocket server = tls.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread serve = new Thread(() -> serve(socket), "standInServer");
                    serve.setDaemon(true);
                    serve.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "standInServers");
        accept.setDaemon(true);
        accept.start();
    }

    /** One request a connection: the request line, the headers, a body of Content-Length bytes. */
    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = new BufferedInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
            String[] request = line(in).split(" ");
            int length = 0;
            for (String header; !(header = line(in)).isEmpty(); )
                if (header.toLowerCase(Locale.ROOT).startsWith("content-length:"))
                    length = Integer.parseInt(header.substring(15).trim());
            // A body sent chunked, with no Content-Length header, is read as empty here, whereas
            // an HTTP/1.1 server must decode the chunks.
            byte[] body = in.readNBytes(length);

            String target = request.length > 1 ? request[1] : "";
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            String query = q < 0 ? "" : target.substring(q + 1);
            Answer answer;
            if (path.endsWith("/WelderHandler.axd"))
                answer = welders.handle(query);
            else if (path.endsWith("/UploadHandler.axd"))
                answer = uploads.handle(request[0], body);
            else
                answer = new Answer(404, "Not found");

            byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
            out.write(String.format("HTTP/1.1 %d %s\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: %d\r\nConnection: close\r\n\r\n",
                    answer.status, answer.status == 200 ? "OK" : "Refused", bytes.length).getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
            out.flush();
        } catch (IOException | RuntimeException e) {
            System.err.println("Stand-in server: " + e);
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n'; )
            if (c != '\r')
                line.write(c);
        return line.toString(StandardCharsets.US_ASCII);
    }
}
