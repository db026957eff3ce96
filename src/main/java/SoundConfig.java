/**
 * Shared mutable settings; frameRate also sets how long the sound-server thread sleeps when idle.
 */
final class SoundConfig {

   public static int frameRate = 13;

   public static int step = 1;

   public static boolean enabled = true;
}
