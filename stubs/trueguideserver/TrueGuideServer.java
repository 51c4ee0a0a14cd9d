/*
 * Stand-in for the TrueGuide server, which can't be had: a small TCP server for the requests that
 * ValviVio sends through the stand-in trueguidelibrary.TrueGuideLibrary. It runs the SQL text it is given,
 * as given, on an H2 database in a file under its root folder, and a server path such as
 * /var/trueguide/pic/x.txt stands for the same path under that root.
 * Start: system properties server.port (default 7070) and server.root (default server-root).
 */
package trueguideserver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class TrueGuideServer implements Runnable {

    private final ServerSocket socket;
    private final Path root;
    private final Connection db;
    private String uploadName = null;

    public TrueGuideServer(int port, Path root) throws IOException, SQLException {
        this.root = root.toAbsolutePath();
        Files.createDirectories(this.root);
        db = DriverManager.getConnection("jdbc:h2:" + this.root.resolve("db"));
        socket = new ServerSocket(port);
    }

    public static void main(String[] args) throws Exception {
        TrueGuideServer server = new TrueGuideServer(Integer.getInteger("server.port", 7070),
                Paths.get(System.getProperty("server.root", "server-root")));
        System.out.println("listening on port " + server.port() + ", root " + server.root);
        server.run();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void close() throws IOException {
        socket.close();
    }

    // one request a connection, one connection at a time
    public void run() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                DataInputStream in = new DataInputStream(client.getInputStream());
                int type = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                int code = 0;
                byte[] reply;
                try {
                    reply = handle(type, data);
                } catch (Exception ex) {
                    code = 2;
                    reply = ("ErrorCode#2&" + ex.getMessage()).getBytes(StandardCharsets.UTF_8);
                }
                DataOutputStream out = new DataOutputStream(client.getOutputStream());
                out.writeInt(type == 0x22e ? 0x22f : type);
                out.writeInt(code);
                out.writeInt(reply.length);
                out.write(reply);
                out.flush();
            } catch (IOException ex) {
                // a dropped connection, or the server closed
            }
        }
    }

    private byte[] handle(int type, byte[] data) throws Exception {
        String text = new String(data, StandardCharsets.UTF_8);
        Path pic = root.resolve("var/trueguide/pic");
        switch (type) {
            case 0x2c5: // paged select
            case 0x11e: // Digilib_Links
                return rows(text).getBytes(StandardCharsets.UTF_8);
            case 0x2ca: // non_select
                return ("record#1&X^1_1#" + execute(text)).getBytes(StandardCharsets.UTF_8);
            case 0x22e: // download
                return Files.readAllBytes(root.resolve(text.replaceFirst("^/+", "")));
            case 0x3f0: // an upload-and-exec run starts
                Files.createDirectories(pic);
                Files.write(pic.resolve("ins_err.txt"), new byte[0]);
                return data;
            case 0x22d: // the path of the file about to come
                uploadName = Paths.get(text).getFileName().toString();
                return data;
            case 100: // the file: stored, then each line run as one statement
                Files.write(pic.resolve(uploadName), data);
                StringBuilder errors = new StringBuilder();
                for (String line : text.split("\\R")) {
                    if (!line.isBlank()) {
                        try (Statement st = db.createStatement()) {
                            st.execute(line);
                        } catch (SQLException ex) {
                            errors.append(line).append(" : ").append(ex.getMessage().replaceAll("\\s+", " ")).append('\n');
                        }
                    }
                }
                Files.write(pic.resolve("ins_err.txt"), errors.toString().getBytes(StandardCharsets.UTF_8));
                return errors.toString().getBytes(StandardCharsets.UTF_8);
            default:
                throw new IllegalArgumentException("unknown request type " + type);
        }
    }

    // record#1&X^1_1#a&X^2_2#b&record#2&X^1_1#...; no rows is an error
    private String rows(String sql) throws SQLException {
        StringBuilder sb = new StringBuilder();
        try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            int cols = rs.getMetaData().getColumnCount();
            for (int r = 1; rs.next(); r++) {
                sb.append(r == 1 ? "" : "&").append("record#").append(r);
                for (int c = 1; c <= cols; c++) {
                    sb.append("&X^").append(c).append('_').append(c).append('#').append(rs.getString(c));
                }
            }
        }
        if (sb.length() == 0) {
            throw new SQLException("no rows");
        }
        return sb.toString();
    }

    // the first column of the first row, or the update count
    private String execute(String sql) throws SQLException {
        try (Statement st = db.createStatement()) {
            if (!st.execute(sql)) {
                return String.valueOf(st.getUpdateCount());
            }
            ResultSet rs = st.getResultSet();
            if (!rs.next()) {
                throw new SQLException("no rows");
            }
            return rs.getString(1);
        }
    }
}
