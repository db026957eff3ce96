/**
 * Exposes GameScreen's screen width and height as the X and Y constants.
 */
interface ScreenSize {
   int X = GameScreen.screenWidth;
   int Y = GameScreen.screenHeight;
}
