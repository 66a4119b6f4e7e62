/*
 * Supplies display names and small icons for payment methods through an index-based table, and
 * wraps a payment object into a PaymentInstruction.
 */
package com.cyridor.datatypes;

import com.cyridor.app.R;
import com.cyridor.common.data.payment.instruction.PaymentInstruction;

import org.codehaus.jackson.map.ObjectMapper;

public class PaymentHelper {
    public static int METHOD_CASH = 1;
    public static int METHOD_VISA = 2;
    public static int METHOD_MC = 3;
    public static int METHOD_AMEX = 4;
    public static int METHOD_MAES = 5;
    public static int METHOD_DISC = 6;
    public static int METHOD_DC = 7;
    public static int METHOD_JCB = 8;
    public static int METHOD_SOLO = 9;

    public static class PaymentInfo {
        public String mName;
        public int mSmallImageRes;

        public PaymentInfo(String name, int smallImageRes) {
            mName = name;
            mSmallImageRes = smallImageRes;
        }
    }

    /**
     * Slot 0 is null so that real entries start at index 1; the table has eleven slots in all.
     */
    private static PaymentInfo[] sPaymentInfo = {null, new PaymentInfo("Cash", R.drawable.payment_small_cash),
            new PaymentInfo("Visa", R.drawable.payment_small_visa), new PaymentInfo("MasterCard", R.drawable.payment_small_mc),
            new PaymentInfo("American Express", R.drawable.payment_small_amex),
            new PaymentInfo("Maestro", R.drawable.payment_small_maes), new PaymentInfo("Visa Electron", R.drawable.payment_small_visae),
            new PaymentInfo("Discovery Card", R.drawable.payment_small_disc),
            new PaymentInfo("Diners Club", R.drawable.payment_small_dc),
            new PaymentInfo("Japan Credit Bureau", R.drawable.payment_small_jcb), new PaymentInfo("Solo", R.drawable.payment_small_solo)};

    /**
     * Indexes the table directly: 1 gives Cash, while 0 and any out-of-range index give null, so a
     * caller has to handle null in both cases.
     */
    public static PaymentInfo getPaymentInfo(int idx) {
        if (idx >= 0 && idx < sPaymentInfo.length) {
            return sPaymentInfo[idx];
        }

        return null;
    }

    /**
     * The criterion becomes the instruction type, and Jackson's valueToTree turns the payment
     * object into a JSON tree for the data field, so the object must be serialisable by the given
     * mapper.
     */
    public static PaymentInstruction makeInstruction(int pmtCriterion, Object pmtObject, ObjectMapper mapper) {
        PaymentInstruction pi = new PaymentInstruction();
        pi.type = pmtCriterion;
        pi.data = mapper.valueToTree(pmtObject);

        return pi;
    }

}
