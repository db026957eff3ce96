/**
 * Mirrors GameScreen's screen size as constants; since the view equals the screen, hasCustomSize
 * is false.
 */
interface BoundsConstants {
   int width = GameScreen.screenWidth;
   int height = GameScreen.screenHeight;
   int viewWidth = width;
   int viewHeight = height;
   int halfViewWidth = viewWidth / 2;
   boolean hasCustomSize = viewWidth != GameScreen.screenWidth || viewHeight != GameScreen.screenHeight;
}
