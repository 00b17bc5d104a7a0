/*
 * Bit flags for Feature.featureType, and one value may carry several of them.
 */
package com.zalnelia.web.auth.feature;

public class FeatureType {

    public static final int SIDEBAR = 0b1;
    public static final int BUSSINESS_LOGIC = 0b10;
    public static final int API = 0b100;
    public static final int PAGE = 0b10000;

    public static boolean isSidebar(int featureType) {
        return checkValue(featureType, SIDEBAR);

    }

    public static boolean isApi(int featureType) {
        return checkValue(featureType, API);
    }

    public static boolean isPage(int featureType) {
        return checkValue(featureType, PAGE);
    }

    public static boolean isBusinessLogic(int featureType) {
        return checkValue(featureType, BUSSINESS_LOGIC);
    }

    /**
     * True only when every bit of checkConstant is set in type. Example: PAGE|API (0b10100) counts
     * as page and API but not as sidebar.
     */
    private static boolean checkValue(int type, int checkConstant) {
        int checkBit = type & checkConstant;
        return checkBit == checkConstant;
    }
}
