/*
 * Stand-in for the field app's (001) e-key and the lock it touches (the devices are not rebuilt). It is
 * the DeviceConnection the app registers (ble.AppManager.dataReader, handed on by setupReader), answers
 * the plain frames of stubs/eminterface/eminterface.c (0xAA, length, command, payload, sum) and keeps
 * the devices' state: the key's id, version, clock, battery, model, authorisations, operation log and the
 * firmware written to it (128-byte blocks, then its sum and length);
 * the lock's id, version, NKey, open state and operation log. A lock command reaches the touched lock.
 */
package zimadevice001;

import com.quaroren.zima.util.ble.DeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FieldKey implements DeviceConnection {
    /** seconds of the devices' clocks count from here (StringUtils2.MIN_TIMESTAMP) */
    private final long epochMillis;
    public final byte[] keyId;                 // 6 bytes
    public int keyVersion = 0x0102;
    public long keyClockOffsetMillis = 0;      // the key's clock minus the real time
    public int battery = 80;                   // percent
    public byte[] model = {0x00, 0x01};
    public final List<byte[]> authorisations = new ArrayList<>();   // 32-byte records as written
    public final List<byte[]> keyLog = new ArrayList<>();           // 16-byte records
    private final ByteArrayOutputStream firmwareBlocks = new ByteArrayOutputStream();
    public byte[] firmware;                    // the last firmware written whole, with a right 16-bit sum
    public boolean linkLost = false;

    public byte[] lockId;                      // the touched lock, null for none
    public int lockVersion = 0x0201;
    public String lockNKey = "";
    public boolean lockOpen = false;
    public final List<byte[]> lockLog = new ArrayList<>();

    private final ArrayDeque<byte[]> answers = new ArrayDeque<>();
    private final byte[] sessionKey = new byte[8];   // the clock bytes of the last key info, twice

    public FieldKey(long epochMillis, byte[] keyId) {
        this.epochMillis = epochMillis;
        this.keyId = keyId;
    }

    private int seconds() {
        return (int) ((System.currentTimeMillis() + keyClockOffsetMillis - epochMillis) / 1000);
    }

    @Override
    public void close() {
        linkLost = true;
    }

    @Override
    public int getBufferNotify(byte[] data) {
        return 0;
    }

    @Override
    public synchronized int writeBuffer(byte[] data, int length, int timeoutMillis) {
        if (linkLost || length < 4 || (data[0] & 0xff) != 0xAA) {
            return -1;
        }
        int n = data[1] & 0xff;
        int cmd = data[2] & 0xff;
        answers.add(frame(cmd, answer(cmd, Arrays.copyOfRange(data, 3, 3 + n))));
        return length;
    }

    @Override
    public synchronized int readBuffer(byte[] data, int length, int timeoutMillis) {
        byte[] frame = answers.poll();
        if (frame == null || linkLost) {
            return 0;
        }
        System.arraycopy(frame, 0, data, 0, frame.length);
        return frame.length;
    }

    private static byte[] frame(int cmd, byte[] payload) {
        byte[] f = new byte[payload.length + 4];
        f[0] = (byte) 0xAA;
        f[1] = (byte) payload.length;
        f[2] = (byte) cmd;
        System.arraycopy(payload, 0, f, 3, payload.length);
        int sum = 0;
        for (int i = 1; i < payload.length + 3; i++) {
            sum += f[i];
        }
        f[payload.length + 3] = (byte) sum;
        return f;
    }

    private static void putInt(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) {
            out.write((int) (value >> (8 * i)) & 0xff);
        }
    }

    private static long getInt(byte[] b, int at, int bytes) {
        long v = 0;
        for (int i = 0; i < bytes; i++) {
            v = v * 256 + (b[at + i] & 0xff);
        }
        return v;
    }

    private byte[] page(List<byte[]> records, byte[] request, int size) {
        int index = (int) getInt(request, 0, 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = index; i < records.size() && i < index + 3; i++) {
            out.write(records.get(i), 0, size);
        }
        if (out.size() == 0) {
            out.write(0); // an empty page still carries a byte: an answer is at least 5 bytes
        }
        return out.toByteArray();
    }

    private byte[] answer(int cmd, byte[] p) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (cmd) {
            case 0x45: // key info: status, id, version, clock, random echo, project, extra, battery, model, flags
                out.write(0);
                out.write(keyId, 0, 6);
                putInt(out, keyVersion, 2);
                int clock = seconds();
                putInt(out, clock, 4);
                for (int i = 0; i < 8; i++) {
                    sessionKey[i] = (byte) (clock >> (8 * (3 - i % 4)));
                }
                out.write(p, 0, 4);
                out.write(new byte[] {0x00, 0x08}, 0, 2);
                out.write(new byte[] {0x01, 0x00}, 0, 2);
                putInt(out, 0x8000 | battery, 2);
                out.write(model, 0, 2);
                out.write(0x02);
                return out.toByteArray();
            case 0x46: // set the clock
                keyClockOffsetMillis = epochMillis + getInt(p, 1, 4) * 1000 - System.currentTimeMillis();
                return new byte[] {0};
            case 0x48: // write an authorisation
                authorisations.add(Arrays.copyOf(p, 32));
                return new byte[] {0};
            case 0x49: // authorisation count
                putInt(out, authorisations.size(), 2);
                return out.toByteArray();
            case 0x4a:
                return page(authorisations, p, 32);
            case 0x4c:
                return page(keyLog, p, 16);
            case 0x40: // authentication
            case 0x41: // clear: the authorisations and the operation log go
            case 0x66: // reset the card: its authorisations go
                if (cmd != 0x40) {
                    authorisations.clear();
                }
                if (cmd == 0x41) {
                    keyLog.clear();
                }
                return new byte[] {0};
            case 0x42: // lock info: status, id, version, model, 2 bytes, key part
                if (lockId == null) {
                    return new byte[] {2};
                }
                out.write(0);
                out.write(lockId, 0, 6);
                putInt(out, lockVersion, 2);
                out.write(model, 0, 2);
                out.write(new byte[2], 0, 2);
                out.write(new byte[8], 0, 8);
                return out.toByteArray();
            case 0x43: // replace the lock's NKey: the held one (none on a new lock), then the new one
                if (lockId == null) {
                    return new byte[] {2};
                }
                if (!lockNKey.isEmpty() && !new String(p, 0, 8).equals(lockNKey)) {
                    return new byte[] {6};
                }
                lockNKey = new String(p, 8, 8);
                return new byte[] {0};
            case 0x44: // open with the NKey (17 bytes: masked with the key's session key); end = the worker
                if (lockId == null) {
                    return new byte[] {2};
                }
                if (p.length == 17) {
                    for (int i = 0; i < 8; i++) {
                        p[i] ^= sessionKey[i];
                    }
                }
                if (!new String(p, 0, 8).equals(lockNKey)) {
                    return new byte[] {6};
                }
                lockOpen = true;
                ByteArrayOutputStream log = new ByteArrayOutputStream();
                log.write(0x51);
                log.write(keyId, 0, 6);
                log.write(0);
                putInt(log, seconds(), 4);
                putInt(log, getInt(p, 12, 4), 4);
                lockLog.add(log.toByteArray());
                return new byte[] {0};
            case 0x6a: { // a 128-byte firmware block at index (2 bytes after it)
                int index = (int) getInt(p, 128, 2);
                if (index == 0) {
                    firmwareBlocks.reset();
                }
                if (index * 128 != firmwareBlocks.size()) {
                    return new byte[] {7};
                }
                firmwareBlocks.write(p, 0, 128);
                return new byte[] {0};
            }
            case 0x69: { // the firmware's end: its 16-bit sum (2 bytes, then 2 unused) and its length (4 bytes)
                byte[] blocks = firmwareBlocks.toByteArray();
                int length = (int) getInt(p, 4, 4);
                int sum = 0;
                for (int i = 0; i < length && i < blocks.length; i++) {
                    sum += blocks[i] & 0xff;
                }
                if (length > blocks.length || (sum & 0xffff) != getInt(p, 0, 2)) {
                    return new byte[] {7};
                }
                firmware = Arrays.copyOf(blocks, length);
                return new byte[] {0};
            }
            case 0x51:
                return lockId == null ? new byte[] {2} : page(lockLog, p, 16);
            case 0x52:
                lockLog.clear();
                return new byte[] {0};
            default:
                return new byte[] {1};
        }
    }
}
