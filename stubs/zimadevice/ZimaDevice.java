/*
 * Stand-in for a key or lock that 002_quaroren talks to (the device itself is not rebuilt). It answers the
 * frames that the zima native stand-in (stubs/zima/zima.c) writes: 0xAA, payload length (two bytes, 0x80 | high and
 * low, when it is over 127), "name=value;" payload,
 * 16-bit sum. A key (type 2) answers its own requests and hands those for a lock (deviceType 1) to the lock it
 * touches. It keeps the state the app reads and changes: id, name, version, battery, model, capacity, the mapped
 * device ids, the lock password, the mode (a key's mode; a lock's open mode, read back as its reset flag: 85 reset
 * allowed, -86 not), the key's init/sync flags, and a firmware image written in chunks. The plain commands the app
 * sends without a device type (wake, pair, end of session) reach the key, which acts on the lock it touches.
 */
package zimadevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ZimaDevice {
    public static final int PAGE = 5;

    public final byte type;
    public String deviceId;
    public String deviceName;
    public int version = 0x0102;
    public int battery = 80;
    public String model;
    public int maxDeviceCount = 50;
    public final List<String> mapped = new ArrayList<>();
    public String password = "123456";
    public byte mode;
    public boolean authorized;
    public boolean initialized;
    public boolean synced;
    /** The key's sound: 1 beeps, 0 silent. */
    public byte beep = 1;
    public ZimaDevice touching;
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    /** The firmware image taken once its length and 16-bit sum (four hex digits) check out. */
    public byte[] image;

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public ZimaDevice(int type, String deviceId, String deviceName, String model) {
        this.type = (byte) type;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.model = model;
    }

    /** Takes bytes as the link delivers them; returns the answer frame once a whole request frame is in, else null. */
    public synchronized byte[] receive(byte[] chunk) {
        pending.write(chunk, 0, chunk.length);
        byte[] data = pending.toByteArray();
        if (data.length < 3 || (data[0] & 0xFF) != 0xAA) {
            pending.reset();
            return null;
        }
        int head = (data[1] & 0x80) == 0 ? 2 : 3;
        int len = head == 2 ? data[1] : (data[1] & 0x7F) << 8 | (data[2] & 0xFF);
        if (data.length < len + head + 2) {
            return null;
        }
        pending.reset();
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum += data[head + i] & 0xFF;
        }
        if (((data[len + head] & 0xFF) << 8 | (data[len + head + 1] & 0xFF)) != (sum & 0xFFFF)) {
            return null;
        }
        Map<String, String> request = decode(new String(data, head, len, StandardCharsets.UTF_8));
        return frame(encode(handle(request)));
    }

    /** One request: the key answers its own and relays a lock's to the lock it touches. */
    public Map<String, String> handle(Map<String, String> request) {
        Map<String, String> result = new LinkedHashMap<>();
        if (type == 2 && "1".equals(request.get("deviceType"))) {
            if (touching == null) {
                result.put("commState", "3");
                return result;
            }
            return touching.handle(request);
        }
        int command = Integer.parseInt(request.get("command"));
        int state = 0;
        switch (command) {
        case 0x00: // read info (key)
        case 0x0D: // read info (lock)
            result.put("deviceId", deviceId);
            result.put("deviceName", deviceName);
            result.put("deviceVer", String.valueOf(version));
            result.put("battery", String.valueOf(type == 2 ? battery | 0x8000 : battery));
            result.put("model", model);
            result.put("maxDeviceCount", String.valueOf(maxDeviceCount));
            if (mode != 0) {
                result.put(type == 1 ? "reset" : "mode", String.valueOf(mode));
            }
            break;
        case 0x06:
        case 0x07: // mapped count
            result.put("mapDeviceCount", String.valueOf(mapped.size()));
            break;
        case 0x08:
        case 0x09: { // a page of mapped ids from listIndex
            int from = Integer.parseInt(request.get("listIndex"));
            result.put("listId", String.join(",", mapped.subList(Math.min(from, mapped.size()),
                    Math.min(from + PAGE, mapped.size()))));
            break;
        }
        case 0x0A:
        case 0x0B: // remove a mapped id
            state = needsAuth() ? 5 : mapped.remove(request.get("deviceId")) ? 0 : 2;
            break;
        case 0x19:
        case 0x1A: // rename
            if (needsAuth()) {
                state = 5;
            } else {
                deviceName = request.get("alias");
            }
            break;
        case 0x17:
        case 0x41: // capacity
            maxDeviceCount = Integer.parseInt(request.get("count"));
            break;
        case 0x0E: // password check
            authorized = password.equals(request.get("password"));
            state = authorized ? 0 : 1;
            break;
        case 0x10: // new password
            if (needsAuth()) {
                state = 5;
            } else {
                password = request.get("password");
            }
            break;
        case 0x1D: // open mode
            if (needsAuth()) {
                state = 5;
            } else {
                mode = Byte.parseByte(request.get("lockMode"));
            }
            break;
        case 0x0C: // wake up
            break;
        case 0x11: // end of a session: the lock asks for its password again
            authorized = false;
            if (touching != null) {
                touching.authorized = false;
            }
            break;
        case 0x12: // pair: once the touched lock's password is checked, the key and the lock list each other
            state = touching == null ? 3 : !touching.authorized ? 5 : pair(touching);
            break;
        case 0x1B: // sound on or off
            beep = Byte.parseByte(request.get("beep"));
            break;
        case 0x1C: // init a key
            initialized = true;
            break;
        case 0x15: // sync a key
            synced = true;
            break;
        case 0x42: // restart
            initialized = false;
            synced = false;
            break;
        case 0x1E: // reset the touched lock: in reset mode, a key it lists makes it forget every key
            if (touching == null) {
                state = 3;
            } else if (touching.mode != 85 || !touching.mapped.contains(deviceId)) {
                state = 5;
            } else {
                touching.mapped.clear();
                mapped.remove(touching.deviceId);
            }
            break;
        case 0x21:
        case 0x61: { // a firmware chunk at index
            byte[] chunk = hexToBytes(request.get("data"));
            if (Integer.parseInt(request.get("index")) == 0) {
                firmware.reset();
            }
            firmware.write(chunk, 0, chunk.length);
            break;
        }
        case 0x22:
        case 0x62: { // firmware length and checksum; the chunks are padded to 128 bytes
            int length = Integer.parseInt(request.get("dataLength"));
            byte[] written = firmware.toByteArray();
            int sum = 0;
            for (int i = 0; i < Math.min(length, written.length); i++) {
                sum += written[i] & 0xFF;
            }
            state = length <= written.length && String.format("%04X", sum & 0xFFFF).equals(request.get("data")) ? 0 : 6;
            if (state == 0) {
                image = Arrays.copyOf(written, length);
            }
            break;
        }
        default:
            state = 9;
        }
        result.put("commState", String.valueOf(state));
        return result;
    }

    private int pair(ZimaDevice lock) {
        if (!lock.mapped.contains(deviceId)) {
            lock.mapped.add(deviceId);
        }
        if (!mapped.contains(lock.deviceId)) {
            mapped.add(lock.deviceId);
        }
        return 0;
    }

    private boolean needsAuth() {
        return type == 1 && !authorized;
    }

    static Map<String, String> decode(String payload) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : payload.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1).replace("%3D", "=").replace("%3B", ";")
                        .replace("%25", "%"));
            }
        }
        return map;
    }

    static String encode(Map<String, String> result) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : result.entrySet()) {
            if (e.getValue() != null) {
                sb.append(e.getKey()).append('=').append(e.getValue().replace("%", "%25").replace(";", "%3B")
                        .replace("=", "%3D")).append(';');
            }
        }
        return sb.toString();
    }

    static byte[] frame(String payload) {
        byte[] body = payload.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[body.length + 4];
        int sum = 0;
        out[0] = (byte) 0xAA;
        out[1] = (byte) body.length;
        System.arraycopy(body, 0, out, 2, body.length);
        for (byte b : body) {
            sum += b & 0xFF;
        }
        out[body.length + 2] = (byte) (sum >> 8);
        out[body.length + 3] = (byte) sum;
        return out;
    }

    static byte[] hexToBytes(String hex) {
        byte[] out = new byte[hex == null ? 0 : hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
