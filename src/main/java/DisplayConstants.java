/**
 * Fields are static but not final, so any class can reassign them.
 */
final class DisplayConstants {
  // Screen size in pixels and the key codes of the left and right soft keys
  public static int width = 320;
  public static int height = 240;
  public static int softKeyLeft = -6;
  public static int softKeyRight = -7;
}
