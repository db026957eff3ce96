/**
 * Holds shared tables of number pairs and groups; each alias field refers to the same array as its
 * pair, so a change through one shows in both.
 */
interface TileTables {
   int[] firstPair = new int[]{1, 8};
   int[] secondPair = new int[]{2, 14};
   int[] thirdPair = new int[]{3, 10};
   int[] fourthPair = new int[]{4, 12};
   int[] fifthPair = new int[]{5, 11};
   int[] firstPairAlias = firstPair;
   int[] secondPairAlias = secondPair;
   int[] thirdPairAlias = thirdPair;
   int[] fourthPairAlias = fourthPair;
   int[] allPairs = new int[]{1, 8, 2, 14, 3, 10, 4, 12, 7, 9, 13, 15};
   int[] lastGroup = new int[]{5, 11, 18};
   /**
    * Evaluated once when the interface is initialized; initialize always returns true, so this
    * flag is true.
    */
   boolean initialized = initialize();

   static boolean initialize() {
      int[] sixToFifteen = new int[]{6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
      int[] mixed = new int[]{6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 5, 3, 4, 1, 2, 16, 17, 18, 19};
    return true;
   }
}
