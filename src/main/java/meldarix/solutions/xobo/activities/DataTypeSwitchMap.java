/*
 * Maps each DataType constant's ordinal to a small case number (OFFER 1, REAL_ESTATE 2, REQUEST 3,
 * BANNER 4) so that switch statements can branch on it; any other constant keeps the array default
 * of 0.
 */
package meldarix.solutions.xobo.activities;

import meldarix.solutions.xobo.utils.DataType;

public final class DataTypeSwitchMap {

    public static final int[] dataTypeSwitchMap;

    static {
        // Sized by values().length, so adding constants to the enum never causes an index out of
        // bounds; it only leaves them mapped to 0.
        int[] map = new int[DataType.values().length];

        map[DataType.OFFER.ordinal()] = 1;

        map[DataType.REAL_ESTATE.ordinal()] = 2;

        map[DataType.REQUEST.ordinal()] = 3;

        map[DataType.BANNER.ordinal()] = 4;

        dataTypeSwitchMap = map;
    }
}
