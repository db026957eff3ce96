import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet, and the reader of the resource packs "/0" to "/9" and of the string table.
 * A pack starts with its entry count n (unsigned 16-bit little-endian), then n + 1 offsets
 * (unsigned 32-bit little-endian, from the start of the file); entry i is the bytes from offset i
 * up to offset i + 1. The first byte of an entry is 0 when the rest is stored as is and 1 when the
 * rest is LZMA data for MainCanvas.decompressLzma. The string table is a count, then per string a
 * byte length and that many UTF-8 bytes (all counts unsigned 16-bit little-endian).
 */
public final class GloftNYLF extends MIDlet {
    public static GloftNYLF instance;
    public static MainCanvas canvas;
    public static Random random;
    /**
     * Sound on: set by the start-up prompt and the sound toggles.
     */
    public static boolean isAltMode;
    private static String[] texts;
    // The open pack's bytes, and the current entry with the read position in it.
    private static byte[] pack;
    private static byte[] stream;
    private static int streamPos;

    public GloftNYLF() {
        instance = this;
    }

    public final void startApp() {
        // startApp runs again on every resume, so the canvas is built and started only the first
        // time.
        if (canvas == null) {
            canvas = new MainCanvas();
            GameScreen.soundStreams = new InputStream[4];
            GameScreen.soundTypes = new String[4];
            for (int i = 0; i < 4; i++) {
                GameScreen.soundStreams[i] = new ByteArrayInputStream(readAll("/sound" + i + ".wav"));
                GameScreen.soundTypes[i] = "audio/x-wav";
            }
            new Thread(canvas).start();
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }

        // A resume after pauseApp: the canvas is made current again, or, where it stayed
        // current, shown again in the display's own thread.
        Display display = Display.getDisplay(this);
        if (display.getCurrent() != canvas) {
            display.setCurrent(canvas);
            return;
        }
        display.callSerially(new Runnable() {
            public void run() {
                canvas.showNotify();
            }
        });
    }

    public final void pauseApp() {
        canvas.hideNotify();
    }

    public final void destroyApp(boolean paramBoolean)
    {
        // run() calls back here once its loop has ended, and the exit screens call here directly,
        // so only the first call ends the loop and tells the host.
        if (MainCanvas.screenState < 0) {
            return;
        }
        MainCanvas.screenState = -1;
        notifyDestroyed();
    }

    static void onCanvasHidden() {
        stopSound();
    }

    /**
     * Starts sound id on the one player channel, looping until stopSound, while sound is on. A
     * host that cannot play it leaves the game silent.
     */
    static void playSound(int id) {
        if (!isAltMode) {
            return;
        }
        stopSound();
        try {
            GameScreen.soundStreams[id].reset();
            GameScreen.player = Manager.createPlayer(GameScreen.soundStreams[id], GameScreen.soundTypes[id]);
            GameScreen.player.realize();
            GameScreen.player.prefetch();
            GameScreen.player.setLoopCount(-1);
            GameScreen.player.start();
        } catch (Exception e) {
            System.out.println("sound " + id + ": " + e);
        }
    }

    static void stopSound() {
        Player player = GameScreen.player;
        GameScreen.player = null;
        try {
            if (player != null) {
                player.stop();
                player.deallocate();
                player.close();
            }
        } catch (Exception e) {
            System.out.println("stop sound: " + e);
        }
    }

    static String getText(int id) {
        if (texts == null || id < 0 || id >= texts.length) {
            return "";
        }
        return texts[id];
    }

    static void openPack(String name) {
        pack = readAll(name);
        stream = null;
    }

    /**
     * Opens pack name and loads its entry as the string table that getText serves.
     */
    static void openPackAt(String name, int entry) {
        openPack(name);
        seekTo(entry);
        String[] table = new String[readCount()];
        try {
            for (int i = 0; i < table.length; i++) {
                int length = readCount();
                table[i] = new String(stream, streamPos, length, "UTF-8");
                streamPos += length;
            }
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
        texts = table;
    }

    /**
     * The bytes of entry of the open pack, without its flag byte and unpacked.
     */
    static byte[] readResource(int entry) {
        int start = offsetOf(entry);
        byte[] data = new byte[offsetOf(entry + 1) - start - 1];
        System.arraycopy(pack, start + 1, data, 0, data.length);
        if (pack[start] == 1) {
            return MainCanvas.decompressLzma(data);
        }
        return data;
    }

    static void seekTo(int entry) {
        stream = readResource(entry);
        streamPos = 0;
    }

    static int readCount() {
        streamPos += 2;
        return (stream[streamPos - 2] & 0xff) | (stream[streamPos - 1] & 0xff) << 8;
    }

    static void readInto(byte[] buf, int len) {
        System.arraycopy(stream, streamPos, buf, 0, len);
        streamPos += len;
    }

    static void releaseResources() {
        pack = null;
        stream = null;
    }

    /**
     * Drops what the reader holds and lets the memory be collected once loading is done.
     */
    static void flushResources() {
        releaseResources();
        System.gc();
    }

    private static int offsetOf(int entry) {
        int at = 2 + (entry << 2);
        return (pack[at] & 0xff) | (pack[at + 1] & 0xff) << 8 | (pack[at + 2] & 0xff) << 16 | (pack[at + 3] & 0xff) << 24;
    }

    private static byte[] readAll(String name) {
        try {
            InputStream in = GloftNYLF.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
    }
}
