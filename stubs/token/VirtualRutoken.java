/*
 * Stand-in for the ruToken (Aktiv Co.'s USB token, a device). It connects to vsmartcard's vpcd
 * driver of pcscd and answers the token's commands as nornedor.token.Rutoken sends them, keeping
 * a file system in memory: MF 3F00 holding DF 1000 holding DF 1003 (JCP's folder).
 * Run: java stubs/token/VirtualRutoken.java [port (35963)] [user PIN (12345678)] [admin PIN (87654321)]
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Answers smart-card commands from vsmartcard's vpcd over a socket. main connects to vpcd, and
 * after any IOException waits a second and connects again. It reads messages prefixed by a
 * two-byte length: the one-byte ATR request gets ATR, and any other one-byte message calls reset.
 * Longer messages go to process, which works on a tree of Node objects under mf, using the
 * selected folder and file and the logged-in role. Files are kept only in memory, so everything
 * written is lost when this process ends, while a real token keeps its files across power-off.
 */
public class VirtualRutoken {
    static final byte[] ATR = { 0x3B, 0x6F, 0x00, (byte) 0xFF, 0x00, 0x56, 0x72, 0x75, 0x54, 0x6F, 0x6B, 0x6E,
            0x73, 0x30, 0x20, 0x00, 0x00, (byte) 0x90, 0x00 };
    static final int CAPACITY = 32768;
    static final int SERIAL = 0x1F2E3D4C;
    static final int TRIES = 10;

    /** a file (EF) or folder (DF) of the token, with the FCP that CREATE FILE gave it */
    static class Node {
        final byte[] fcp;
        final Node parent;
        final ArrayList children = new ArrayList();
        byte[] data;

        Node(byte[] fcp, Node parent) {
            this.fcp = fcp;
            this.parent = parent;
            data = new byte[isFolder() ? 0 : Math.max(tag(0x80), 0)];
        }

        /** a two-byte tag of the FCP: 80 size and 83 ID big-endian; 82 descriptor little-endian */
        int tag(int tag) {
            for (int i = 2; i + 1 < fcp.length; i += 2 + (fcp[i + 1] & 0xFF)) {
                if ((fcp[i] & 0xFF) == tag && fcp[i + 1] == 2) {
                    int first = fcp[i + 2] & 0xFF, second = fcp[i + 3] & 0xFF;
                    return tag == 0x82 ? second << 8 | first : first << 8 | second;
                }
            }
            return -1;
        }

        int id() {
            return tag(0x83);
        }

        boolean isFolder() {
            return tag(0x82) == 0x38;
        }

        Node child(int id) {
            for (int i = 0; i < children.size(); i++) {
                if (((Node) children.get(i)).id() == id) {
                    return (Node) children.get(i);
                }
            }
            return null;
        }

        int used() {
            int used = data.length;
            for (int i = 0; i < children.size(); i++) {
                used += ((Node) children.get(i)).used();
            }
            return used;
        }
    }

    final String userPin;
    final String adminPin;
    final Node mf = new Node(folderFcp(0x3F00), null);
    Node folder;
    Node current;
    int role; // 0: none, 1: admin, 2: user
    int userTries = TRIES;
    int adminTries = TRIES;

    VirtualRutoken(String userPin, String adminPin) {
        this.userPin = userPin;
        this.adminPin = adminPin;
        Node jcpRoot = new Node(folderFcp(0x1000), mf);
        mf.children.add(jcpRoot);
        jcpRoot.children.add(new Node(folderFcp(0x1003), jcpRoot));
        reset();
    }

    static byte[] folderFcp(int id) {
        return new byte[] { 0x62, 0x1D, (byte) 0x82, 0x02, 0x38, 0x00, (byte) 0x80, 0x02, 0x00, 0x00,
                (byte) 0x83, 0x02, (byte) (id >> 8), (byte) id, (byte) 0x86, 0x0F, 0x43, 0x02, 0x02, 0x00, 0x00,
                0x00, 0x00, (byte) 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    }

    void reset() {
        role = 0;
        folder = mf;
        current = mf;
    }

    static byte[] sw(int sw) {
        return new byte[] { (byte) (sw >> 8), (byte) sw };
    }

    static byte[] answer(byte[] data, int sw) {
        byte[] result = Arrays.copyOf(data, data.length + 2);
        result[data.length] = (byte) (sw >> 8);
        result[data.length + 1] = (byte) sw;
        return result;
    }

    byte[] select(Node node) {
        if (node == null) {
            return sw(0x6A82);
        }
        current = node;
        folder = node.isFolder() ? node : node.parent;
        return answer(node.fcp, 0x9000);
    }

    /** the answer to one command APDU */
    byte[] process(byte[] apdu) {
        if (apdu.length < 4) {
            return sw(0x6700);
        }
        int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
        int le = apdu.length == 5 ? apdu[4] & 0xFF : 0;
        if (apdu.length < 5 + lc) {
            return sw(0x6700);
        }
        byte[] data = Arrays.copyOfRange(apdu, 5, 5 + lc);
        int id = lc == 2 ? (data[0] & 0xFF) << 8 | (data[1] & 0xFF) : -1;
        int offset = (p1 & 0x7F) << 8 | p2;

        if (cla == 0x80 && ins == 0x40) { // RESET ACCESS
            role = 0;
            return sw(0x9000);
        }
        switch (ins) {
        case 0xA4: // SELECT
            if (p1 == 0x08) {
                Node node = mf;
                for (int i = 0; node != null && i + 1 < lc; i += 2) {
                    node = node.child((data[i] & 0xFF) << 8 | (data[i + 1] & 0xFF));
                }
                return select(node);
            }
            if (p1 == 0x03) {
                return select(folder.parent);
            }
            if (p2 == 0x06) {
                int i = folder.children.indexOf(folder.child(id));
                return select(i == -1 || i + 1 == folder.children.size() ? null : (Node) folder.children.get(i + 1));
            }
            if (lc == 0) {
                return select(folder.children.isEmpty() ? null : (Node) folder.children.get(0));
            }
            return select(id == 0x3F00 ? mf : folder.child(id));
        case 0xE0: // CREATE FILE
            if (role == 0) {
                return sw(0x6982);
            }
            Node node = new Node(data, folder);
            if (folder.child(node.id()) != null) {
                return sw(0x6A89);
            }
            if (node.data.length > CAPACITY - mf.used()) {
                return sw(0x6A84);
            }
            folder.children.add(node);
            return sw(0x9000);
        case 0xE4: // DELETE FILE
            if (role == 0) {
                return sw(0x6982);
            }
            if (folder.child(id) == null) {
                return sw(0x6A82);
            }
            folder.children.remove(folder.child(id));
            current = folder;
            return sw(0x9000);
        case 0xD6: // UPDATE BINARY
            if (role == 0) {
                return sw(0x6982);
            }
            if (current.isFolder()) {
                return sw(0x6986);
            }
            if (offset + lc > current.data.length) {
                return sw(0x6B00);
            }
            System.arraycopy(data, 0, current.data, offset, lc);
            return sw(0x9000);
        case 0xB0: // READ BINARY
            if (current.isFolder()) {
                return sw(0x6986);
            }
            int len = le == 0 ? 256 : le;
            if (offset + len > current.data.length) {
                return sw(0x6B00);
            }
            return answer(Arrays.copyOfRange(current.data, offset, offset + len), 0x9000);
        case 0x20: // VERIFY
            if (p2 != 1 && p2 != 2) {
                return sw(0x6A86);
            }
            if (role != 0 && role != p2) {
                return sw(0x6F86);
            }
            // A right PIN is accepted even when its tries counter has already reached 0, whereas a
            // real token blocks a PIN once its tries are used up.
            if (new String(data).equals(p2 == 1 ? adminPin : userPin)) {
                role = p2;
                if (p2 == 1) {
                    adminTries = TRIES;
                } else {
                    userTries = TRIES;
                }
                return sw(0x9000);
            }
            role = 0;
            int left = p2 == 1 ? (adminTries = Math.max(adminTries - 1, 0)) : (userTries = Math.max(userTries - 1, 0));
            return sw(0x63C0 | left);
        case 0xCA: // GET DATA
            int value = p1 == 0x01 && p2 == 0x8A ? CAPACITY - mf.used() : p1 == 0x01 && p2 == 0x81 ? SERIAL : -1;
            if (value == -1) {
                return sw(0x6A88);
            }
            byte[] bytes = new byte[le]; // the value in as many bytes as were asked for
            for (int i = 0; i < le && i < 4; i++) {
                bytes[le - 1 - i] = (byte) (value >> 8 * i);
            }
            return answer(bytes, 0x9000);
        default:
            return sw(0x6D00);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 35963;
        VirtualRutoken token = new VirtualRutoken(args.length > 1 ? args[1] : "12345678", args.length > 2 ? args[2] : "87654321");
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                System.out.println("VirtualRutoken: connected to vpcd on port " + port);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                while (true) {
                    byte[] message = new byte[in.readUnsignedShort()];
                    in.readFully(message);
                    byte[] reply = null;
                    synchronized (token) {
                        if (message.length != 1) {
                            reply = token.process(message);
                        } else if (message[0] == 0x04) { // ATR
                            reply = ATR;
                        } else { // power off, power on, reset
                            token.reset();
                        }
                    }
                    if (reply != null) {
                        out.writeShort(reply.length);
                        out.write(reply);
                        out.flush();
                    }
                }
            } catch (IOException e) {
                Thread.sleep(1000);
            }
        }
    }
}
