import java.lang.reflect.Array;
import java.lang.reflect.Field;

/**
 * Runs the MIDlet in MicroEmulator with no display, as the README's headless start does, and
 * plays it the way a user would: keys pressed and released on the canvas, frame by frame. Every
 * test class runs in a JVM of its own (pom.xml), since the game keeps its state in statics.
 */
final class Game {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--device", "device/device.xml", "GloftNYLF"});
            }
        }).start();
        long end = System.currentTimeMillis() + 20000;
        while (GloftNYLF.canvas == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        frames(2);
    }

    static long frameCount() throws Exception {
        return ((Long) get(MainCanvas.class, "frameCounter")).longValue();
    }

    static void frames(int n) throws Exception {
        long target = frameCount() + n;
        long end = System.currentTimeMillis() + 30000;
        while (frameCount() < target && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    /** Presses and releases each key, one frame down and two frames after. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            hold(key, 1);
        }
    }

    static void hold(int key, int frames) throws Exception {
        call("keyPressed", key);
        frames(frames);
        call("keyReleased", key);
        // The canvas drops a fire or soft key that comes within 500 ms of the last one.
        frames(key == FIRE || key == SOFT_LEFT || key == SOFT_RIGHT ? 4 : 2);
    }

    // Through the emulator's event queue, as the phone's keys come, between two frames.
    private static void call(String method, int key) throws Exception {
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        if (method.equals("keyPressed")) {
            display.keyPressed(key);
        } else {
            display.keyReleased(key);
        }
        // The key event is queued; a call queued after it runs once it has reached the canvas.
        between(() -> null);
    }

    /** Reads a value in the display's thread, which also paints the frames: between two frames. */
    @SuppressWarnings("unchecked")
    static <T> T between(java.util.function.Supplier<T> read) throws Exception {
        Object[] value = new Object[1];
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        javax.microedition.lcdui.Display.getDisplay(GloftNYLF.instance).callSerially(() -> {
            value[0] = read.get();
            done.countDown();
        });
        done.await(5, java.util.concurrent.TimeUnit.SECONDS);
        return (T) value[0];
    }

    static Object get(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static int commandCode() throws Exception {
        return between(() -> MainCanvas.commandCode);
    }

    /** Answers the sound prompt and waits on the logo for the main menu. */
    static void toMainMenu(boolean sound) throws Exception {
        waitFor(3, 200);
        frames(3);
        // Up or down moves the answer from its start, No, to Yes.
        if (sound) {
            press(UP);
        }
        press(SOFT_LEFT);
        waitFor(5, 50);
        for (int i = 0; i < 5 && (int) between(() -> MainCanvas.screenState) == 5; i++) {
            press(FIRE);
        }
        waitFor(6, 50);
        frames(3);
    }

    /** From the main menu without a save: New game, the default looks, into play. */
    static void newGame() throws Exception {
        press(FIRE);
        waitFor(11, 200);
        frames(3);
        press(SOFT_LEFT);
        waitFor(8, 50);
        waitUntilPlay();
    }

    static void waitFor(int screen, int frames) throws Exception {
        for (int i = 0; i < frames && MainCanvas.screenState != screen; i++) {
            frames(1);
        }
    }

    /** Waits for play to reach step, and checks it did. */
    static void waitStep(int step) throws Exception {
        for (int i = 0; i < 150 && commandCode() != step; i++) {
            frames(1);
        }
        org.junit.Assert.assertEquals(step, commandCode());
    }

    /** Waits for the location to be built and faded in. */
    static void waitUntilPlay() throws Exception {
        for (int i = 0; i < 200 && (commandCode() != 0 && commandCode() != 17 || !MainCanvas.gameStarted); i++) {
            frames(1);
        }
    }

    /** Confirms the messages shown until play is back at step 0 with none left. */
    static void closeMessages() throws Exception {
        for (int i = 0; i < 60 && (commandCode() != 0 || Actor.messages.size() > 0); i++) {
            if (between(() -> MainCanvas.commandCode == 17 && Actor.messages.size() > 0)) {
                press(FIRE);
            } else {
                frames(1);
            }
        }
        frames(3);
    }

    /** Waits for the first scene of a new game, its character's walk and lines, and ends it. */
    static void closeIntro() throws Exception {
        for (int i = 0; i < 150 && commandCode() != 17; i++) {
            frames(1);
        }
        closeMessages();
    }

    /** The right soft key in play opens the pause menu. */
    static void openPause() throws Exception {
        for (int i = 0; i < 3 && commandCode() != 32; i++) {
            press(SOFT_RIGHT);
        }
    }

    static Actor player() {
        return MainCanvas.actorArray[0];
    }

    static Actor character(int id) {
        return MainCanvas.actorArray[GameState.slotIndex(id)];
    }

    /** Puts the player on a tile of the location, as a walk there would. */
    static void placePlayer(int tileX, int tileY) throws Exception {
        Actor p = player();
        p.position[0] = tileX << 8 | 128;
        p.position[1] = tileY << 8 | 128;
        p.setTilePosition(p.position[0], p.position[1]);
        frames(3);
    }

    static int screenPixel(int x, int y) {
        Object display = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
        org.microemu.device.MutableImage image = ((org.microemu.device.j2se.J2SEDeviceDisplay) display).getDisplayImage();
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static int length(Object array) {
        return Array.getLength(array);
    }
}
