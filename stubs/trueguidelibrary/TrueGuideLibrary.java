/*
 * Stand-in for the TrueGuideLibrary client, which can't be had: only the members ValviVio calls.
 * Each request is one TCP connection to the stand-in server (trueguideserver.TrueGuideServer)
 * named by the system properties server.host (default localhost) and server.port (default 7070):
 * the request sends its type, its byte length and its bytes; the reply brings its type, an error code,
 * its byte length and its bytes. A request that fails in transport throws and leaves the last reply as it was.
 */
package trueguidelibrary;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class TrueGuideLibrary {

    public String delim = "\\.";
    public String rcv_buff = null;
    public int error_code = 0;
    public boolean skip_comp = false;
    private int rcv_type = -1;
    private byte[] rcv_bytes = null;

    public void performFulloperation(int type, int len, String tlv) throws IOException {
        exchange(type, tlv.getBytes(StandardCharsets.UTF_8));
    }

    public void sendImage(int type, String path) throws IOException {
        exchange(type, Files.readAllBytes(Paths.get(path)));
    }

    private void exchange(int type, byte[] data) throws IOException {
        try (Socket socket = new Socket(System.getProperty("server.host", "localhost"), Integer.getInteger("server.port", 7070))) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(type);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int replyType = in.readInt();
            int code = in.readInt();
            byte[] reply = new byte[in.readInt()];
            in.readFully(reply);
            rcv_type = replyType;
            error_code = code;
            rcv_bytes = reply;
            // with skip_comp the reply is file content: it stays bytes and is not taken as text
            rcv_buff = skip_comp ? null : new String(reply, StandardCharsets.UTF_8);
        }
    }

    // the values of every field "name#value" in the reply, in record order
    public List GetValuesFromTbl(String name) {
        if (rcv_buff == null || error_code == 2) {
            return null;
        }
        List<String> values = new ArrayList<String>();
        for (String field : rcv_buff.split("&")) {
            if (field.startsWith(name + "#")) {
                values.add(field.substring(name.length() + 1));
            }
        }
        return values;
    }

    public void save_image_replace(int type, String path) throws IOException {
        if (rcv_bytes != null && rcv_type == type) {
            Files.write(Paths.get(path), rcv_bytes);
        }
    }

    public boolean checkIfFileExists(String path) {
        return new File(path).exists();
    }
}
