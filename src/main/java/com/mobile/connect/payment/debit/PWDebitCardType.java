/*
 * Lists the debit card brands, here only MAESTRO, each with the identifier string that
 * DebitCardParams stores and maps back through getByIdentifier.
 */
package com.mobile.connect.payment.debit;

/**
 * Enum values for debit card types
 * 
 */
public enum PWDebitCardType {
    MAESTRO("maestro");

    private String _identifier;

    PWDebitCardType(String identifier) {
        _identifier = identifier;
    }

    public String getIdentifier() {
        return _identifier;
    }

    public static PWDebitCardType getByIdentifier(String identifier) {
        for (PWDebitCardType Act : values()) {
            if (Act.getIdentifier().equals(identifier)) {
                return Act;
            }
        }

        // A null or unmatched identifier falls through to null.
        return null;
    }

}
