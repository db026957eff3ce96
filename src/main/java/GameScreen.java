import java.io.InputStream;
import javax.microedition.media.Player;

/**
 * The screen size that BoundsConstants and ScreenSize read, and the one sound channel that
 * SoundPlayer and GloftNYLF play through: the current player and the sounds by id, each a
 * stream that can be reset with its MIME type (GloftNYLF.startApp loads them).
 */
final class GameScreen {
    static final int screenWidth = 128;
    static final int screenHeight = 128;
    static Player player;
    static InputStream[] soundStreams;
    static String[] soundTypes;
}
