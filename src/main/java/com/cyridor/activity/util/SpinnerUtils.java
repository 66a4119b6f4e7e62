/*
 * Supplies rows for spinners, each keeping a stored value and the text shown, with toString
 * returning the text so a default adapter displays it. Fixed tables give passenger counts 1 to 8
 * and bag counts 0 to 8. The getters copy these tables into new lists. buildPairArray pairs up
 * parallel arrays, and findValueIndex maps a stored value back to a list position for
 * preselection.
 */
package com.cyridor.activity.util;

import java.util.ArrayList;
import java.util.Arrays;

public class SpinnerUtils {

    static KeyValuePair sPassengerPairs[] = new KeyValuePair[]{
            new KeyValuePair("1", "1"),
            new KeyValuePair("2", "2"),
            new KeyValuePair("3", "3"),
            new KeyValuePair("4", "4"),
            new KeyValuePair("5", "5"),
            new KeyValuePair("6", "6"),
            new KeyValuePair("7", "7"),
            new KeyValuePair("8", "8")};

    static KeyValuePair sBagPairs[] = new KeyValuePair[]{
            new KeyValuePair("0", "0"),
            new KeyValuePair("1", "1"),
            new KeyValuePair("2", "2"),
            new KeyValuePair("3", "3"),
            new KeyValuePair("4", "4"),
            new KeyValuePair("5", "5"),
            new KeyValuePair("6", "6"),
            new KeyValuePair("7", "7"),
            new KeyValuePair("8", "8")};

    public static class KeyValuePair {
        String spinnerText;
        String value;

        /**
         * The value comes first here, the reverse of the field order, so callers must not swap the
         * arguments.
         */
        public KeyValuePair(String value, String spinnerText) {
            this.spinnerText = spinnerText;
            this.value = value;
        }

        public String getSpinnerText() {
            return spinnerText;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return spinnerText;
        }
    }

    public static ArrayList<KeyValuePair> buildPairArray(String[] values, String[] spinnerTexts) {
        ArrayList<KeyValuePair> pairs = new ArrayList<KeyValuePair>();

        // Stops at the shorter array, so 3 values with 2 texts give 2 pairs.
        for (int i = 0; i < values.length && i < spinnerTexts.length; i++)
            pairs.add(new KeyValuePair(values[i], spinnerTexts[i]));

        return pairs;
    }

    /**
     * Value must be non-null since compareTo is called on it, and the match is exact and
     * case-sensitive.
     */
    public static int findValueIndex(String value, ArrayList<KeyValuePair> pairs, int defaultIndex) {
        for (int i = 0; i < pairs.size(); i++)
            if (value.compareTo(pairs.get(i).getValue()) == 0)
                return i;

        // With no match, the default is clamped to the last index: for the 9 bag pairs a default
        // of 12 gives 8, and an empty list gives -1.
        return Math.min(pairs.size() - 1, defaultIndex);
    }

    public static ArrayList<KeyValuePair> getBagPairs() {
        // The list is new, so adding or removing rows leaves the table intact, but the pair
        // objects are shared with it.
        return new ArrayList<KeyValuePair>(Arrays.asList(sBagPairs));
    }

    public static ArrayList<KeyValuePair> getPassengerPairs() {
        return new ArrayList<KeyValuePair>(Arrays.asList(sPassengerPairs));
    }
}
