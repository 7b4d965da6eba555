/*
 * Runs a two-step UDP handshake on port 12346 that hands setup details for a server to this
 * device. discover blocks until it has answered a valid search packet with a fixed-layout
 * description of the device, and then receives a valid set-config packet from any sender. It
 * returns the server name, the sender's address, a slot, a user name and a password. Set-config
 * packets are ignored until a search has been answered. The socket is opened in the constructor
 * and shared with close, and a Wi-Fi multicast lock is held while discover waits.
 */
package pl.beltavia.fontel;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

class DiscoveryThread implements Runnable {

    /**
     * Each incoming packet starts with a type byte and a six-byte signature, 7 bytes in total.
     * Subclasses read their own fields from the buffer after that point.
     */
    abstract static class BasePacket {

        enum PacketType {
            UNKNOWN, SEARCH, SET_CONFIG
        }

        /**
         * A packet is accepted only if its signature equals these ASCII bytes.
         */
        final byte[] magic = new byte[] { 'F', 'o', 'n', 'T', 'e', 'l' };
        byte type;
        byte[] signature = new byte[6];
        ByteBuffer buffer;

        BasePacket(byte[] data) {
            buffer = ByteBuffer.wrap(data);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            type = buffer.get();
            buffer.get(signature);
        }

        boolean isValid() {
            return Arrays.equals(signature, magic);
        }

        /**
         * Chooses the packet kind from the first byte and the exact datagram length, so packets of
         * the wrong size are never parsed. The length is the one received, not the buffer size.
         */
        static PacketType classify(byte[] data, int length) {
            PacketType result = PacketType.UNKNOWN;

            if (data.length < 1)
                return PacketType.UNKNOWN;
            if ((data[0] == 1) && (length == 18))
                return PacketType.SEARCH;
            if ((data[0] == SetConfigPacket.PACKET_CODE) && (length == SetConfigPacket.PACKET_SIZE))
                return PacketType.SET_CONFIG;
            return result;
        }
    }

    /**
     * 18 bytes: the 7-byte common header, then a command byte, six address bytes and four IP bytes
     * (7 + 1 + 6 + 4).
     */
    class SearchPacket extends BasePacket {

        byte command;
        final byte[] reserved = new byte[] { 0, 0, 0, 0, 0, 0 };
        byte[] address = new byte[6];
        byte[] ipAddress = new byte[4];

        SearchPacket(byte[] data) {
            super(data);
            command = buffer.get();
            buffer.get(address);
            buffer.get(ipAddress);
        }

        @Override
        boolean isValid() {
            // The type byte was already checked by classify; here the command must also be 1.
            return super.isValid() && (command == 1);
        }
    }

    /**
     * Fields are serialized in the order written by toBytes, not in declaration order, all
     * little-endian.
     */
    class SearchResponsePacket {

        static final byte PACKET_CODE = 65;
        static final short PRODUCT_ID = 6543;

        byte version = 1;
        byte type = PACKET_CODE;
        short productId = PRODUCT_ID;
        byte mode = 0;
        byte status;
        int counter;
        int count;
        byte[] count6 = new byte[4];
        byte[] count7;
        byte[] deviceName = new byte[32];
        byte[] deviceId = new byte[32];
        byte[] deviceModel = new byte[32];
        byte[] deviceManufacturer = new byte[32];
        byte[] androidVersion = new byte[32];
        int sdkVersion;
        int appBuild;

        byte[] padding = new byte[256];

        /**
         * Strings are stored as fixed 32-byte fields by ApiProtocol.writeFixedString; status,
         * counter, group and macAddress keep their zero defaults.
         */
        SearchResponsePacket(String serverName) {
            count7 = new byte[8];
            count7[0] = 0;
            count = 1;
            deviceName = ApiProtocol.writeFixedString(serverName, 32);
            systemId = FonTelApp.getSystemId();
            deviceId = ApiProtocol.writeFixedString(FonTelApp.getAppDeviceId(), 32);
            deviceManufacturer = ApiProtocol.writeFixedString(android.os.Build.MANUFACTURER, 32);
            deviceModel = ApiProtocol.writeFixedString(android.os.Build.MODEL, 32);
            androidVersion = ApiProtocol.writeFixedString(android.os.Build.VERSION.RELEASE, 32);
            sdkVersion = android.os.Build.VERSION.SDK_INT;
            appBuild = FonTelApp.getVersionCode();
        }

        byte[] toBytes() {
            // The fields take 40 bytes of scalars and small arrays, 160 for five 32-byte strings,
            // 8 for the two ints and 256 of padding: 464, exactly 8 + 456, as long as each fixed
            // string is 32 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(8+456);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            buffer.put(version);
            buffer.put(status);
            buffer.put(macAddress);
            buffer.putInt(counter);
            buffer.put(protocolVersion);
            buffer.put(count7);
            buffer.put(mode);
            buffer.putShort(extraFlags);
            buffer.put(group);
            buffer.put(type);
            buffer.putShort(productId);
            buffer.put(count6);
            buffer.putInt(count);
            buffer.putInt(systemId);
            buffer.put(deviceName);
            buffer.put(deviceId);
            buffer.put(deviceModel);
            buffer.put(deviceManufacturer);
            buffer.put(androidVersion);
            buffer.putInt(sdkVersion);
            buffer.putInt(appBuild);

            buffer.put(padding);

            return buffer.array();
        }

        byte[] macAddress = new byte[6];

        int systemId;
        byte protocolVersion = 1;

        byte group;

        short extraFlags = 0;
    }

    /**
     * 339 bytes: the 7-byte common header, three ints (12), two 32-byte credential fields and 256
     * bytes of extra data (7 + 12 + 64 + 256).
     */
    class SetConfigPacket extends BasePacket {

        static final int PACKET_SIZE = 339;
        static final byte PACKET_CODE = 65;

        int id;
        int serverType;
        int slot;
        byte[] userNameField = new byte[32];
        byte[] passwordField = new byte[32];
        byte[] extraData = new byte[256];

        SetConfigPacket(byte[] data) {
            super(data);
            id = buffer.getInt();
            serverType = buffer.getInt();
            slot = buffer.getInt();
            buffer.get(userNameField);
            buffer.get(passwordField);
            buffer.get(extraData);
        }

        @Override
        boolean isValid() {
            // Repeats the type check already made by classify, so only PACKET_CODE packets pass.
            return super.isValid() && (type == PACKET_CODE);
        }

        /**
         * Only server types 12, 13 and 17 have names; any other value gives an empty string.
         */
        String serverName() {
            String result;

            switch(serverType) {
                case 12:
                    result = "FonTel";
                    break;
                case 13:
                    result = "FonTel Backup";
                    break;
                case 17:
                    result = "FonTel Server";
                    break;
                default:
                    result = "";
                    break;
            }

            return result;
        }
    }

    Context context;
    DatagramSocket socket;
    String deviceName;

    /**
     * Binds port 12346 on all interfaces. If binding fails the socket stays null and discover
     * returns null at once.
     */
    DiscoveryThread(Context context, String deviceName) {
        this.context = context;
        this.deviceName = deviceName;
        try {
            socket = new DatagramSocket(12346, InetAddress.getByName("0.0.0.0"));
        } catch (SocketException | UnknownHostException e) {
            socket = null;
        }
    }

    /**
     * Closing the socket makes a blocked receive in discover throw, which ends its loop with
     * whatever result it holds, normally null.
     */
    public void close() {
        if (socket != null)
            socket.close();
    }

    class DiscoveryResult {
        String serverName;
        String address;
        int slot;
        String userName;
        String password;
    }

    /**
     * Loops until a valid set-config packet arrives after a search was answered. No receive
     * timeout is set, so it can block indefinitely. Any IOException ends the wait and returns
     * null.
     */
    public DiscoveryResult discover() {
        DiscoveryResult result = null;

        if (socket == null)
            return null;

        // The multicast lock lets the Wi-Fi interface keep delivering broadcast datagrams while
        // waiting.
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiManager.MulticastLock lock = null;
        if (wifi != null){
            lock = wifi.createMulticastLock("DiscoveryThreadWifiLock");
            lock.setReferenceCounted(true);
            lock.acquire();
            RecorderService.logDebug(5, "DiscoveryThread", "Lock created and acquired");
        }

        try {
            socket.setBroadcast(true);
            boolean searchPacketReceived = false;

            while (result == null) {
                RecorderService.logDebug(5, "DiscoveryThread", "Waiting for packet");
                // A fresh 64 KiB buffer holds any UDP datagram whole, and packets parsed from it
                // never see bytes from an earlier receive.
                byte[] buf = new byte[65536];
                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                socket.receive(dp);
                RecorderService.logDebug(5, "DiscoveryThread", "Received packet from: " + dp.getAddress().getHostAddress());
                switch (BasePacket.classify(buf, dp.getLength())) {
                    case UNKNOWN:
                        RecorderService.logDebug(5, "DiscoveryThread", "Unknown packet");
                        break;
                    case SEARCH:
                        RecorderService.logDebug(5, "DiscoveryThread", "Search packet");
                        SearchPacket search = new SearchPacket(buf);
                        if (search.isValid()) {
                            RecorderService.logDebug(5, "DiscoveryThread", "CmdSearchPacket is valid, sending CmdSearchResponse...");
                            byte[] buffer = new SearchResponsePacket(deviceName).toBytes();
                            // The reply goes back to the address and port the search came from.
                            DatagramPacket pkt = new DatagramPacket(buffer, buffer.length, dp.getAddress(), dp.getPort());
                            socket.send(pkt);
                            RecorderService.logDebug(5, "DiscoveryThread", "CmdSearchResponse sent, waiting for CmdSetGsmConfigPacket...");
                            searchPacketReceived = true;
                        }
                        break;
                    case SET_CONFIG:
                        RecorderService.logDebug(5, "DiscoveryThread", "SetConfig packet");
                        // Set-config is accepted only once this run of discover has answered a
                        // valid search.
                        if (searchPacketReceived) {
                            RecorderService.logDebug(5, "DiscoveryThread", "Received SetConfig, checking...");
                            SetConfigPacket setConfig = new SetConfigPacket(buf);
                            if (setConfig.isValid()) {
                                RecorderService.logDebug(5, "DiscoveryThread", "CmdSetGsmConfigPacket is valid, sending own data");
                                result = new DiscoveryResult();
                                result.serverName = setConfig.serverName();
                                result.address = dp.getAddress().getHostAddress();
                                result.slot = setConfig.slot;
                                result.userName = ApiProtocol.readCString(setConfig.userNameField);
                                result.password = ApiProtocol.readCString(setConfig.passwordField);
                            }
                        } else {
                            RecorderService.logDebug(5, "DiscoveryThread", "No search packet received yet - ignore");
                        }
                        break;
                }
            }
        } catch (IOException e) {
            // Also reached when close() shuts the socket from another thread.
            RecorderService.logDebug(5, "DiscoveryThread", "IOException: " + e.getMessage());
        }

        // The lock was acquired once, so a single release frees it.
        if ((lock != null) && lock.isHeld())
            lock.release();

        return result;
    }

    /**
     * The result of discover is discarded when the discovery runs as a Runnable.
     */
    @Override
    public void run() {
        discover();
    }
}
