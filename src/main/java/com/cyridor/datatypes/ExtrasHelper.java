/*
 * Maps short vehicle-extra codes such as "AC" or "PET" to a display name and to small and medium
 * drawable resources. Lookup goes by code through a fixed private table.
 */
package com.cyridor.datatypes;

import com.cyridor.app.R;

public class ExtrasHelper {
    /**
     * These numbers equal the table positions of the first six entries. Slot 0 is empty, and the
     * "PET" entry at slot 7 has no constant.
     */
    public static int EXTRA_AC = 1;
    public static int EXTRA_247 = 2;
    public static int EXTRA_HC = 3;
    public static int EXTRA_ECO = 4;
    public static int EXTRA_AIR = 5;
    public static int EXTRA_COUR = 6;

    public static class ExtrasInfo {
        public String mCode;
        public String mName;
        public int mSmallImageRes;
        public int mMediumImageRes;

        public ExtrasInfo(String code, String name, int smallImageRes, int mediumImageRes) {
            mCode = code;
            mName = name;
            mSmallImageRes = smallImageRes;
            mMediumImageRes = mediumImageRes;
        }
    }

    private static ExtrasInfo[] sExtraInfo = {null,
            new ExtrasInfo("AC", "Air Condition", R.drawable.extras_small_ac, R.drawable.extras_medium_ac),
            new ExtrasInfo("247", "24/7 Service", R.drawable.extras_small_247, R.drawable.extras_medium_247),
            new ExtrasInfo("HC", "Disabled Access", R.drawable.extras_small_hc, R.drawable.extras_medium_hc),
            new ExtrasInfo("ECO", "Eco friendly fleet", R.drawable.extras_small_eco, R.drawable.extras_medium_eco),
            new ExtrasInfo("AIR", "Airport Transfer", R.drawable.extras_small_air, R.drawable.extras_medium_air),
            new ExtrasInfo("COUR", "Courier Services", R.drawable.extras_small_cour, R.drawable.extras_medium_cour),
            new ExtrasInfo("PET", "Accepts Pets", R.drawable.extras_small_pet, R.drawable.extras_medium_pet)};

    /**
     * Linear, case-sensitive search that skips the empty slot 0. An unknown or null code returns
     * null, so callers must check the result before using it.
     */
    public static ExtrasInfo getExtrasInfo(String code) {
        for (ExtrasInfo ei : sExtraInfo) {
            if (ei != null && ei.mCode.equals(code)) {
                return ei;
            }
        }

        return null;
    }
}
