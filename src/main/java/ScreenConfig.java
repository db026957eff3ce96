/**
 * Global mutable screen size, 800 by 480, plus x and y offsets.
 */
final class ScreenConfig {
    public static int screenWidth = 800;
    public static int screenHeight = 480;
    public static int offsetX = -6;
    public static int offsetY = -7;
}
