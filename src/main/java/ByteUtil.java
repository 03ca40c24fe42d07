import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Resources, records, random numbers, shorts in byte arrays, sprite sheets and the frame clock.
 */
final class ByteUtil {
    /**
     * Reads the resources of the jar by name.
     */
    static final ByteUtil resources       = new ByteUtil();
    /**
     * Set by the canvas before each sprite sheet it loads.
     */
    static boolean        spriteLoadFlag;
    private static Random random          = new Random();
    private static long   timerNow;
    private static long   frameStart;
    private static int    frameMillis;

    static String resourcePath(String name) {
        // The leading slash makes Class.getResourceAsStream look from the jar's root, not from
        // this class's package.
        return "/" + name;
    }

    /**
     * Reads length bytes from offset on, or to the end of the resource when length is negative.
     * Null when the resource is missing.
     */
    byte[] readRange(String name, int offset, int length) {
        InputStream in = ByteUtil.class.getResourceAsStream(resourcePath(name));
        if (in == null) {
            return null;
        }
        try {
            // With no length given, the buffer starts at 1024 bytes and doubles when full. For
            // example, a 3000-byte resource grows it to 2048 and then 4096, and the result is
            // trimmed to 3000.
            byte[] data = new byte[length < 0 ? 1024 : length];
            int size = 0;
            in.skip(offset);
            while (true) {
                if (size == data.length) {
                    // With a length given, reading stops once length bytes are in. A shorter
                    // resource gives a shorter array.
                    if (length >= 0) {
                        break;
                    }
                    byte[] larger = new byte[size * 2];
                    System.arraycopy(data, 0, larger, 0, size);
                    data = larger;
                }
                int count = in.read(data, size, data.length - size);
                if (count < 0) {
                    break;
                }
                size += count;
            }
            // The array returned is as long as the bytes read, so an empty resource gives an empty
            // array, not null.
            if (size < data.length) {
                byte[] exact = new byte[size];
                System.arraycopy(data, 0, exact, 0, size);
                data = exact;
            }
            return data;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {}
        }
    }

    byte[] readAll(String name) {
        return readRange(name, 0, -1);
    }

    byte[] readPrefix(String name, int length) {
        return readRange(name, 0, length);
    }

    /**
     * A number from 0 to n - 1.
     */
    static int random(int n) {
        // n must be positive, or Random.nextInt throws.
        return random.nextInt(n);
    }

    /**
     * Fills buf from the record of the store name. False when there is none.
     */
    static boolean loadRecord(String name, byte[] buf) {
        RecordStore store = null;
        try {
            // Loading never creates the store: a missing store throws here and gives false with
            // buf unchanged.
            store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            // At most buf.length bytes are copied. A shorter record leaves the rest of buf as it
            // was.
            System.arraycopy(data, 0, buf, 0, Math.min(data.length, buf.length));
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(store);
        }
    }

    /**
     * Stores buf as the one record of the store name, which is created on the first save.
     */
    static void saveRecord(String name, byte[] buf) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            // The first record added gets id 1, the id that loadRecord and setRecord use.
            if (store.getNumRecords() == 0) {
                store.addRecord(buf, 0, buf.length);
            } else {
                store.setRecord(1, buf, 0, buf.length);
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        try {
            // store is null when opening failed; the exception that gives is swallowed like any
            // other.
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * An unsigned 16-bit value, high byte first.
     */
    static int readShort(byte[] buf, int pos) {
        // For example, bytes 0x01 0x2C give 300.
        return (buf[pos] & 0xff) << 8 | buf[pos + 1] & 0xff;
    }

    /**
     * Writes the low 16 bits of value, high byte first, and returns the position after them.
     */
    static int writeShort(int value, byte[] buf, int pos) {
        buf[pos++] = (byte) (value >> 8);
        // The cast keeps the low 8 bits: 300 writes 0x01, then 0x2C.
        buf[pos++] = (byte) value;
        return pos;
    }

    /**
     * Loads the sheet name ("01" is slot 0) into sprites, with its size in spriteInfo columns 2
     * and 3. False when the slot is past lastSlot or the image is missing.
     */
    static boolean loadSprite(Image[] sprites, int[][] spriteInfo, int lastSlot, String name) {
        try {
            // A name that is not a number throws here and gives false, and so does "00" (slot -1)
            // when it indexes sprites.
            int slot = Integer.parseInt(name) - 1;
            if (slot > lastSlot) {
                return false;
            }
            sprites[slot] = Image.createImage(resourcePath(name));
            spriteInfo[slot][2] = sprites[slot].getWidth();
            spriteInfo[slot][3] = sprites[slot].getHeight();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets a sheet's frame width and height (columns 0 and 1) from its frames across and down
     * (columns 4 and 5, where 0 means one).
     */
    static void prepareSprite(int[][] spriteInfo, int i) {
        // Integer division: a sheet 96 pixels wide with 4 frames across has frames 24 wide, and
        // any remainder is dropped.
        spriteInfo[i][0] = spriteInfo[i][2] / Math.max(1, spriteInfo[i][4]);
        spriteInfo[i][1] = spriteInfo[i][3] / Math.max(1, spriteInfo[i][5]);
    }

    static void initTimer() {
        timerNow = System.currentTimeMillis();
        frameStart = timerNow;
        frameMillis = 0;
    }

    /**
     * Reads the clock.
     */
    static void updateTimer() {
        timerNow = System.currentTimeMillis();
    }

    /**
     * The frame started at the last reading of the clock.
     */
    static void markFrame() {
        // No new reading is taken; the frame starts at the time of the last initTimer, updateTimer
        // or endFrame.
        frameStart = timerNow;
    }

    /**
     * Reads the clock and takes the frame's length from its start.
     */
    static void endFrame() {
        updateTimer();
        // For example, a start at 1000 and a reading at 1033 give a 33 ms frame.
        frameMillis = (int) (timerNow - frameStart);
    }

    /**
     * Milliseconds of the last frame.
     */
    static int frameDelta() {
        return frameMillis;
    }
}
