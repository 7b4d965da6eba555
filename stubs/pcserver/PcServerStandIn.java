// Stand-in for the FonTel PC server program, which can't be had here. It plays the program's side
// of DiscoveryThread's packets and ApiServerProtocolThread's frames, on this machine's loopback only.
// Discovery: it sends the 18-byte Search to UDP 12346 on loopback, reads the 464-byte reply and
// sends the 339-byte SetConfig with its port, user name and password.
// Server: it listens on a loopback TCP port; the app connects to it, and over the accepted session
// it logs in and asks for call counts, lists, single calls, ids, days, time spans and recording
// data, reading the app's answer frames. Frames have the 32-byte header: length, tag, 0, a blank
// 16-byte tag, checksum of bytes 0..27; then type, operation index, 0 and the payload.
package pcserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PcServerStandIn implements AutoCloseable {
    public static final int DISCOVERY_PORT = 12346;
    static final byte[] MAGIC = "FonTel".getBytes(StandardCharsets.US_ASCII);

    // ---------------------------------------------------------------- discovery (UDP)

    /** The phone's answer to a Search. */
    public static class SearchReply {
        public int type;
        public int productId;
        public int systemId;
        public String phoneNumber;
        public String deviceId;
        public String model;
        public String manufacturer;
        public String release;
        public int sdkVersion;
        public int appBuild;
    }

    /** A UDP socket on loopback that plays the PC program's side of the automatic configuration. */
    public static class Discovery implements AutoCloseable {
        private final DatagramSocket socket;

        public Discovery() throws IOException {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        }

        /** Sends Search to the phone and waits for its reply; null when none comes in time. */
        public SearchReply search(int timeoutMs) throws IOException {
            ByteBuffer b = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
            b.put((byte) 1).put(MAGIC).put((byte) 1).put(new byte[6]).put(InetAddress.getLoopbackAddress().getAddress());
            send(b.array());

            byte[] buf = new byte[2048];
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            socket.setSoTimeout(timeoutMs);
            try {
                socket.receive(dp);
            } catch (SocketTimeoutException e) {
                return null;
            }
            if (dp.getLength() != 464)
                throw new IOException("Search reply of " + dp.getLength() + " bytes");
            ByteBuffer r = ByteBuffer.wrap(buf, 0, dp.getLength()).order(ByteOrder.LITTLE_ENDIAN);
            SearchReply reply = new SearchReply();
            r.position(25);
            reply.type = r.get();
            reply.productId = r.getShort() & 0xffff;
            r.position(36);
            reply.systemId = r.getInt();
            reply.phoneNumber = cString(r, 32);
            reply.deviceId = cString(r, 32);
            reply.model = cString(r, 32);
            reply.manufacturer = cString(r, 32);
            reply.release = cString(r, 32);
            reply.sdkVersion = r.getInt();
            reply.appBuild = r.getInt();
            return reply;
        }

        /** The SetConfig packet: serverType 12/13/17, the TCP port, user name and password. */
        public static byte[] setConfigPacket(int serverType, int port, String user, String password) {
            ByteBuffer b = ByteBuffer.allocate(339).order(ByteOrder.LITTLE_ENDIAN);
            b.put((byte) 65).put(MAGIC).putInt(1).putInt(serverType).putInt(port);
            b.put(fixed(user, 32)).put(fixed(password, 32));
            return b.array();
        }

        public void setConfig(int serverType, int port, String user, String password) throws IOException {
            send(setConfigPacket(serverType, port, user, password));
        }

        public void send(byte[] packet) throws IOException {
            socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), DISCOVERY_PORT));
        }

        @Override
        public void close() {
            socket.close();
        }
    }

    // ---------------------------------------------------------------- server (TCP)

    /** A call record as the phone sends it (1276 bytes). */
    public static class Call {
        public int id, type, startTime, duration, line;
        public String number, name, extension, note;
        public int ring;
        public String fileName;
        public int userId;
    }

    /** A call query (1160 bytes): flags 4 selects rangeFrom..rangeTo, sort 6 is call id. */
    public static class Query {
        public int flags, line, callTypes, rangeFrom, rangeTo;
        public String number = "", note = "";
        public int sortPrimary = 6, sortSecondary, limit = -1, offset;

        byte[] toBytes() {
            ByteBuffer b = ByteBuffer.allocate(1160).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(flags).putInt(line).putInt(callTypes).putInt(rangeFrom).putInt(rangeTo);
            b.put(fixed(number, 32)).put(new byte[32]).put(new byte[32]).put(fixed(note, 1024));
            b.putInt(sortPrimary).putInt(sortSecondary).putInt(limit).putInt(offset).putInt(0);
            return b.array();
        }
    }

    private final ServerSocket server;

    public PcServerStandIn() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Waits for the phone to connect. */
    public Session accept(int timeoutMs) throws IOException {
        server.setSoTimeout(timeoutMs);
        Socket s = server.accept();
        s.setSoTimeout(timeoutMs);
        return new Session(s);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** One connection from the phone. Every request gets the next operation index. */
    public static class Session implements AutoCloseable {
        private final Socket socket;
        private final DataInputStream in;
        private final OutputStream out;
        private int operation = 0;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        /**
         * Logs in (request 99); returns the account key the phone answers with (100), after its
         * init (103). These two answers carry the operation index in their payload, not the header.
         */
        public String login(String user, String password, int rights) throws IOException {
            ByteBuffer p = payload(68);
            p.put(fixed(user, 32)).put(fixed(password, 32)).putInt(rights);
            int op = send(99, p.array());
            ByteBuffer account = receive(100, 0, 280);
            String key = cString(account, 20);
            account.position(account.position() + 52);
            if (account.getInt() != op)
                throw new IOException("Account answer for another operation");
            ByteBuffer init = receive(103, 0, 22284);
            init.getInt();
            if (init.getInt() != op)
                throw new IOException("Init answer for another operation");
            return key;
        }

        public int countCalls(Query q) throws IOException {
            ByteBuffer r = receive(1018, send(1017, q.toBytes()), 8);
            r.getInt();
            return r.getInt();
        }

        public List<Call> listCalls(Query q) throws IOException {
            ByteBuffer r = receive(1025, send(1024, q.toBytes()), -1);
            checkStatus(r.getInt());
            int count = r.getInt();
            List<Call> calls = new ArrayList<>();
            for (int i = 0; i < count; i++)
                calls.add(readCall(r));
            return calls;
        }

        /** One call by id; null when the phone answers status 7 (no such call). */
        public Call getCall(int id) throws IOException {
            ByteBuffer r = receive(1022, send(1021, intPayload(id)), 1280);
            return r.getInt() == 0 ? readCall(r) : null;
        }

        public int[] callIds(Query q) throws IOException {
            ByteBuffer r = receive(1009, send(1008, q.toBytes()), -1);
            checkStatus(r.getInt());
            return readInts(r, r.getInt());
        }

        public int[] callDays(Query q) throws IOException {
            ByteBuffer r = receive(106, send(105, q.toBytes()), -1);
            checkStatus(r.getInt());
            r.getInt();
            return readInts(r, r.getInt());
        }

        /** Pairs of start time and duration. */
        public int[] timeSpans(Query q) throws IOException {
            ByteBuffer r = receive(1020, send(1019, q.toBytes()), -1);
            checkStatus(r.getInt());
            return readInts(r, r.getInt() * 2);
        }

        /** A call's recording, fetched chunk by chunk (request 1015); null when the phone has none. */
        public byte[] fileData(int callId) throws IOException {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            while (true) {
                ByteBuffer p = payload(8);
                p.putInt(callId).putInt(data.size());
                ByteBuffer r = receive(1016, send(1015, p.array()), -1);
                int status = r.getInt();
                int offset = r.getInt();
                int size = r.getInt();
                if (status != 0)
                    return null;
                if (offset != data.size())
                    throw new IOException("Chunk at " + offset + ", expected " + data.size());
                data.write(r.array(), r.position(), r.remaining());
                if (data.size() >= size)
                    return data.toByteArray();
                if (!r.hasRemaining())
                    throw new IOException("Empty chunk before the end");
            }
        }

        /** Sends one frame; returns its operation index. */
        public int send(int type, byte[] payload) throws IOException {
            int op = ++operation;
            ByteBuffer b = ByteBuffer.allocate(44 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(12 + payload.length).putInt(0).putInt(0).put(new byte[16]);
            int sum = 0;
            for (int i = 0; i < 28; i++)
                sum += b.array()[i] & 255;
            b.putInt(sum).putInt(type).putInt(op).putInt(0).put(payload);
            out.write(b.array());
            out.flush();
            return op;
        }

        /** Reads one frame, checks header, type and operation index; returns the payload. */
        ByteBuffer receive(int type, int op, int size) throws IOException {
            byte[] header = new byte[32];
            in.readFully(header);
            ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int length = h.getInt();
            h.position(12);
            for (int i = 0; i < 16; i++)
                if (h.get() != 0)
                    throw new IOException("Frame tag not blank");
            int sum = 0;
            for (int i = 0; i < 28; i++)
                sum += header[i] & 255;
            if (h.getInt() != sum)
                throw new IOException("Frame checksum wrong");
            if (length < 12 || (size >= 0 && length != 12 + size))
                throw new IOException("Frame length " + length + " for type " + type);
            byte[] body = new byte[length];
            in.readFully(body);
            ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
            int gotType = b.getInt();
            int gotOp = b.getInt();
            b.getInt();
            if (gotType != type || gotOp != op)
                throw new IOException("Answer " + gotType + "/" + gotOp + ", expected " + type + "/" + op);
            return b;
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    // ---------------------------------------------------------------- layouts

    static Call readCall(ByteBuffer r) {
        Call c = new Call();
        c.id = r.getInt();
        c.type = r.getInt();
        c.startTime = r.getInt();
        c.duration = r.getInt();
        c.line = r.getInt();
        c.number = cString(r, 32);
        c.name = cString(r, 32);
        c.extension = cString(r, 32);
        c.note = cString(r, 1024);
        c.ring = r.getInt();
        c.fileName = cString(r, 128);
        c.userId = r.getInt();
        return c;
    }

    static void checkStatus(int status) throws IOException {
        if (status != 0)
            throw new IOException("Status " + status);
    }

    static int[] readInts(ByteBuffer r, int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++)
            values[i] = r.getInt();
        return values;
    }

    static ByteBuffer payload(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    static byte[] intPayload(int value) {
        return payload(4).putInt(value).array();
    }

    static byte[] fixed(String s, int size) {
        byte[] out = new byte[size];
        byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(utf8, 0, out, 0, Math.min(utf8.length, size - 1));
        return out;
    }

    static String cString(ByteBuffer r, int size) {
        byte[] bytes = new byte[size];
        r.get(bytes);
        int len = 0;
        while (len < size && bytes[len] != 0)
            len++;
        return new String(bytes, 0, len, StandardCharsets.UTF_8);
    }
}
