import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the maker's in-game promotion ("more games") library, an outside service that is
 * not rebuilt here. It has only the members MainCanvas uses, fetches nothing and has nothing to
 * promote: fullVersion stays false, so the main menu hides its "more games" row and the ending
 * goes on to the about screen; if its screen is entered all the same, the first key handed to it
 * ends it and the game returns to the menu.
 */
final class Igp implements Runnable {
    // Screen layout that MainCanvas sets at start-up.
    static int width;
    static int height;
    static int centerX;
    static int centerY;
    static int lineHeight;
    static int step;
    static int gap;
    static int scaleX;
    static int scaleY;
    static MIDlet owner;
    static String version = "stand-in";
    /**
     * True when there is a promotion to show.
     */
    static boolean fullVersion;
    /**
     * One slot for the game's language 0; the stand-in has no language data to name it.
     */
    static String[] languageNames = new String[1];
    static boolean initialized;
    static boolean running;
    static int currentState;
    static int resumeState;
    static String loadingMessage;
    static int selection;
    static int stage;
    static int progress;
    static int progressMax;
    static int offsetX;
    static int offsetY;
    static int[] pageItems;
    static int currentPage;
    static int pageCount;
    static Font font;
    static int textOffset;
    static String errorText;
    static String confirmText;

    /**
     * Finds what there is to promote: with nothing to fetch, no pages and no promotion.
     */
    static void init() {
        pageCount = 0;
        fullVersion = false;
        initialized = false;
    }

    static void startEngine() {
        running = true;
        new Thread(new Igp()).start();
    }

    /**
     * The loader thread: there are no pages to load, so it records the progress and stops.
     */
    public void run() {
        progress = countProgress();
        running = false;
    }

    /**
     * The number of pages loaded so far (pageItems holds their ids, 0 for none).
     */
    static int countProgress() {
        int loaded = 0;
        for (int i = 0; pageItems != null && i < pageCount && i < pageItems.length; i++) {
            if (pageItems[i] != 0) {
                loaded++;
            }
        }
        return loaded;
    }

    /**
     * Takes one key and tells whether the promotion screen is finished; with nothing to show it
     * always is.
     */
    static boolean handleKey(int key) {
        running = false;
        return true;
    }

    static void resetClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    static void drawProgressBar(Graphics g, int y, int w, int value, int max) {
        int x = centerX - (w >> 1);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w, 4);
        if (max > 0 && value > 0) {
            g.fillRect(x, y, w * value / max, 4);
        }
    }

    static void drawBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
    }

    // A small arrow at the bottom centre in place of the prompt text.
    static void drawPrompt(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillTriangle(centerX - 4, height - 10, centerX + 4, height - 10, centerX, height - 4);
    }

    // Draws text on one line; a vertically centred anchor is turned into a top anchor.
    static void drawWrapped(String text, Graphics g, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        g.setFont(font);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        g.drawString(text, x, y + textOffset, anchor);
    }

    // Two small marks over the soft keys in place of their labels.
    static void drawSoftkeys(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(2, height - 6, 4, 4);
        g.fillRect(width - 6, height - 6, 4, 4);
    }
}
