/**
 * Mutable global settings: level starts at 1, music and sound start enabled.
 */
final class GameSettings {
    public static int level = 1;
    public static boolean musicEnabled = true;
    public static boolean soundEnabled = true;
}
