/*
 * Pairs each payment gateway with a numeric id and a flag telling whether the card security code
 * is required.
 */
package com.cyridor.app.payment.gateway;

public enum GatewayId {
    BELVIVIO(1, false),
    EWAY(2, false),
    STRIPE(3, false),
    PAYULATAM(5, true),
    CONEKTA(7, true),
    PEACHPAYMENTS(9, false),
    CONEKTA2(12, true),
    DATACOM(13, false),
    PAYMENTWALL(14, false);

    private final int id;
    private boolean requiresCSC;

    GatewayId(int id, boolean requiresCSC) {
        this.id = id;
        this.requiresCSC = requiresCSC;
    }

    /**
     * Scans every constant in turn; the ids are not contiguous, so an unmatched value such as 4
     * returns null.
     */
    public static GatewayId getIdForInt(int id){
        for (GatewayId gateway : values()){
            if (gateway.getId() == id){
                return gateway;
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }

    public boolean getRequiresCSC() { return requiresCSC; }
}
