import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftNYLF extends MIDlet {
    public static GloftNYLF instance;
    public static GameEngine engine;

    public GloftNYLF() {
        instance = this;
    }

    public final void startApp() {
        // startApp runs again on every resume, so the engine is built and initialised only the
        // first time.
        if (engine == null) {
            engine = new GameEngine(this, Display.getDisplay(this));

            engine.init();
        }

        engine.start();
    }

    public final void pauseApp() {
        GameEngine.pause();
    }

    public final void destroyApp(boolean paramBoolean)
    {
        if (engine != null) {
            GameEngine.exitState = -1;
        }
    }
}
