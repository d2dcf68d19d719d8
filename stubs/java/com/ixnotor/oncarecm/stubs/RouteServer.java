package com.ixnotor.oncarecm.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the route server (a host, not rebuilt): listens on 127.0.0.1:11009 and answers
 * one request per connection in the app's frame protocol, working on a data folder:
 *   users.txt                 lines "user,password" (login)
 *   routes/Route_ID.xml       one route each; the route list is built from their ROUTE blocks
 *   resources/POINT.EXT       a measuring point's picture
 *   uploads/                  where pictures and measurement CSVs sent by the app are stored
 */
public class RouteServer {
    public static final int PORT = 11009;
    private static final int USER_NOT_EXISTS = -303, PASSWORD_WRONG = -304, INVALID_PARAMETER = -3004;

    private final File data;
    private ServerSocket serverSocket;
    private volatile boolean running;

    public RouteServer(File data) {
        this.data = data;
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        running = true;
        Thread accept = new Thread(() -> {
            while (running) {
                try (Socket client = serverSocket.accept()) {
                    serve(client);
                } catch (IOException e) {
                    // next connection
                }
            }
        }, "route-server-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        running = false;
        serverSocket.close();
    }

    private void serve(Socket client) throws IOException {
        client.setSoTimeout(15000);
        DataInputStream in = new DataInputStream(client.getInputStream());
        byte[] key = "*START".getBytes(StandardCharsets.US_ASCII);
        int matched = 0;
        while (matched < key.length) {
            int b = in.read();
            if (b < 0)
                return;
            matched = b == key[matched] ? matched + 1 : (b == key[0] ? 1 : 0);
        }
        byte[] head = new byte[12];
        in.readFully(head);
        ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        int length = h.getInt(), type = h.getInt(), tan = h.getInt();
        byte[] payload = new byte[length - 18];
        in.readFully(payload);
        if (type != 1)
            return;
        byte[] answer = handle(ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN));
        ByteBuffer frame = ByteBuffer.allocate(18 + answer.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.put(key).putInt(18 + answer.length).putInt(3).putInt(tan).put(answer);
        OutputStream out = client.getOutputStream();
        out.write(frame.array());
        out.flush();
        // The app closes the connection once it has the answer.
        while (in.read() >= 0) { }
    }

    private byte[] handle(ByteBuffer req) throws IOException {
        int cmd = req.getInt();
        switch (cmd) {
            case 12289: return ints(cmd, login(text(req, 4, 128, StandardCharsets.UTF_16LE), text(req, 132, 128, StandardCharsets.UTF_16LE)));
            case 12290: return withSize(cmd, routeList().getBytes(StandardCharsets.UTF_8));
            case 12291: {
                File route = new File(data, "routes/Route_" + req.getInt(4) + ".xml");
                return route.isFile() ? withSize(cmd, Files.readAllBytes(route.toPath())) : ints(cmd, INVALID_PARAMETER);
            }
            case 12292: return resource(cmd, req.getInt(4));
            case 12293: {
                int point = req.getInt(4);
                String ext = text(req, 8, 16, StandardCharsets.US_ASCII);
                return ints(cmd, store(point + "." + ext, req, 156, req.getInt(152)));
            }
            case 12294: return ints(cmd, store(req.getInt(4) + ".csv", req, 24, req.getInt(20)));
            default: return ints(cmd, INVALID_PARAMETER);
        }
    }

    private int login(String user, String password) throws IOException {
        for (String line : Files.readAllLines(new File(data, "users.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.split(",", 2);
            if (fields.length == 2 && fields[0].equals(user))
                return fields[1].equals(password) ? 0 : PASSWORD_WRONG;
        }
        return USER_NOT_EXISTS;
    }

    private String routeList() throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ROUTELIST>\n");
        File[] routes = new File(data, "routes").listFiles((d, name) -> name.endsWith(".xml"));
        java.util.Arrays.sort(routes);
        Pattern block = Pattern.compile("<ROUTE>.*?</ROUTE>", Pattern.DOTALL);
        for (File route : routes) {
            Matcher m = block.matcher(new String(Files.readAllBytes(route.toPath()), StandardCharsets.UTF_8));
            if (m.find())
                xml.append(m.group()).append('\n');
        }
        return xml.append("</ROUTELIST>\n").toString();
    }

    private byte[] resource(int cmd, int point) throws IOException {
        File[] files = new File(data, "resources").listFiles((d, name) -> name.startsWith(point + "."));
        if (files == null || files.length == 0)
            return ints(cmd, INVALID_PARAMETER);
        byte[] bytes = Files.readAllBytes(files[0].toPath());
        String ext = files[0].getName().substring(files[0].getName().indexOf('.') + 1);
        ByteBuffer b = ByteBuffer.allocate(28 + bytes.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(cmd).putInt(0);
        byte[] extField = new byte[16];
        byte[] extBytes = ext.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(extBytes, 0, extField, 0, Math.min(16, extBytes.length));
        b.put(extField).putInt(bytes.length).put(bytes);
        return b.array();
    }

    private int store(String name, ByteBuffer req, int offset, int size) throws IOException {
        if (size < 0 || offset + size > req.capacity())
            return INVALID_PARAMETER;
        File uploads = new File(data, "uploads");
        uploads.mkdirs();
        byte[] bytes = new byte[size];
        System.arraycopy(req.array(), offset, bytes, 0, size);
        Files.write(new File(uploads, name).toPath(), bytes);
        return 0;
    }

    /** Uploaded file names, for checks. */
    public List<String> uploads() {
        String[] names = new File(data, "uploads").list();
        return names == null ? List.of() : List.of(names);
    }

    private static String text(ByteBuffer req, int offset, int length, java.nio.charset.Charset charset) {
        String s = new String(req.array(), offset, Math.min(length, req.capacity() - offset), charset);
        int end = s.indexOf('\0');
        return end < 0 ? s : s.substring(0, end);
    }

    private static byte[] withSize(int cmd, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ints(cmd, 0, body.length));
        out.writeBytes(body);
        return out.toByteArray();
    }

    private static byte[] ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values)
            b.putInt(v);
        return b.array();
    }
}
