/**
 * Shared static tables: small int pairs, lists combining them, and int arrays each matched by a
 * byte array of equal length. Fields are implicitly final, but any caller can still overwrite
 * array contents.
 */
interface PaletteData {
    public static int[] pairA = {1, 8};
    public static int[] pairB = {2, 14};
    public static int[] pairC = {3, 10};
    public static int[] pairD = {4, 12};
    public static int[] pairE = {5, 11};
    /**
     * Each alt field refers to the same array object as its base pair, so a write through one
     * shows through the other.
     */
    public static int[] altPairA = PaletteData.pairA;
    public static int[] altPairB = PaletteData.pairB;
    public static int[] altPairC = PaletteData.pairC;
    public static int[] altPairD = PaletteData.pairD;
    /**
     * Holds pairA through pairD in order, followed by four further values.
     */
    public static int[] allPairs = {1, 8, 2, 14, 3, 10, 4, 12, 7, 9, 13, 15};
    /**
     * Holds pairE's two values followed by 18.
     */
    public static int[] tripleIndices = {5, 11, 18};
    /**
     * Filled during interface initialization by createColors, which reads no other field.
     */
    public static int[] colors = PaletteData.createColors();
    public static int[] colorTable = {16718343, 14881280, 11932416, 8459776, 9966848};
    /**
     * Has the same length as colorTable (5), as does each later int/byte array pairing.
     */
    public static byte[] sizesA = {6, 6, 5, 5, 12};
    public static int[] colorC = {10797537};
    public static byte[] byteC = {54};
    public static int[] colorD = {11002879, 7721983, 5752829, 4572413, 252415, 256255};
    public static byte[] sizesD = {9, 9, 9, 9, 9, 9};
    public static int[] lookupE = {0, 9094356, 6919343, 5799322, 4612991, 4280419, 602962, 0, 7222, 1780800, 602962, 0};
    public static byte[] sizesE = {4, 4, 8, 3, 3, 4, 3, 6, 7, 4, 5, 4};
    public static byte[] byteF = {54};
    public static int[] colorF = {11850738, 11192295, 10797537, 10007505};
    public static byte[] sizesF = {26, 7, 7, 10};
    public static int[] colorG = {14814992};
    public static byte[] byteG = {38};
    public static int[] lookupH = {11850738, 331806, 6919343, 5799322, 4612991, 602962, 7222, 602962, 331806, 11850738};
    public static byte[] sizesH = {2, 2, 4, 4, 2, 2, 3, 3, 2, 2};

    /**
     * Returns a new five-element array on each call.
     */
    static int[] createColors() {
        int[] ids = {6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
        int[] extendedIds = {6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 5, 3, 4, 1, 2, 16, 17, 18, 19};
        return new int[]{4122424, 57089, 46336, 29957, 38147};
    }
}
