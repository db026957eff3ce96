/**
 * Layout constants.
 */
/* package */interface LayoutConstants {

    /** Tier spacings. */
    public final int[] tierSpacings = {20, 18, 70};

    /** Row spacings. */
    public final int[] rowSpacings = {70, 30, 30, 50, 30, 30, 30,
            70};

}
