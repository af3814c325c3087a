// Stand-in for Firebase Storage (not served): keeps the uploaded files in memory and serves them over HTTP from
// this machine (127.0.0.1), so their download URLs can be read back as on the real service.
package com.google.firebase.storage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private ServerSocket server;

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference(String path) {
        return new StorageReference(this, StorageReference.normalize(path));
    }

    /** The URL that serves the file at path, starting the server on first use. */
    synchronized String urlOf(String path) throws IOException {
        if (server == null) {
            server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread thread = new Thread(this::serve, "storage-stand-in");
            thread.setDaemon(true);
            thread.start();
        }
        return "http://127.0.0.1:" + server.getLocalPort() + "/" + path;
    }

    private void serve() {
        while (true) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String[] request = String.valueOf(in.readLine()).split(" ");
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    // headers are not needed
                }
                byte[] body = request.length > 1 ? files.get(StorageReference.normalize(request[1])) : null;
                OutputStream out = socket.getOutputStream();
                String status = body != null ? "200 OK" : "404 Not Found";
                byte[] content = body != null ? body : new byte[0];
                out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + content.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(content);
                out.flush();
            } catch (IOException e) {
                if (server.isClosed()) {
                    return;
                }
            }
        }
    }
}
