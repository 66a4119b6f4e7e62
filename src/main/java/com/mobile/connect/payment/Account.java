/*
 * Holds one payment account's details: holder, digits, expiry text, account type, card type and
 * token. The setters return the same instance, so calls can be chained while the account is built
 * up. The account is passed between Android components as a Parcel. writeToParcel and the private
 * Parcel constructor must handle the fields in the same order: holder, digits, validUntil,
 * accountType, creditCardType, token. toString joins the type, holder and digits with ", ".
 */
package com.mobile.connect.payment;

import android.os.Parcel;
import android.os.Parcelable;

import com.mobile.connect.payment.credit.PWCreditCardType;

public class Account implements PWAccount {

	private String holder, digits, validUntil;
	private AccountType accountType;
	private PWCreditCardType creditCardType;
	private String token;
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public AccountType getAccountType() {
		return accountType;
	}
	public PWCreditCardType getCreditCardType() {
		return creditCardType;
	}
	public String getDigits() {
		return digits;
	}
	public String getHolder() {
		return holder;
	}
	public String getToken() {
		return token;
	}
	public String getValidUntil() {
		return validUntil;
	}
	
	public Account setAccountType(AccountType accountType) {
		this.accountType = accountType;
		return this;
	}
	public Account setCreditCardType(PWCreditCardType creditCardType) {
		this.creditCardType = creditCardType;
		return this;
	}
	public Account setDigits(String digits) {
		this.digits = digits;
		return this;
	}
	public Account setHolder(String holder) {
		this.holder = holder;
		return this;
	}
	public Account setToken(String token) {
		this.token = token;
		return this;
	}
	public Account setValidUntil(String validUntil) {
		this.validUntil = validUntil;
		return this;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Only CREDIT_CARD prints the card type. Any other value, including a null accountType,
		// falls through and prints DIRECT_DEBIT. For example, a credit card for holder "A" with
		// digits "1234" prints the card type's text followed by ", A, 1234".
		if (this.getAccountType() == AccountType.CREDIT_CARD) {
			sb.append(this.getCreditCardType().toString());
		} else {
			sb.append(AccountType.DIRECT_DEBIT.toString());
		}
		sb.append(", ");
		sb.append(this.getHolder());
		sb.append(", ");
		sb.append(this.getDigits());
		return sb.toString();
	}
	
	//Parcel
    public Account() {
    }

    /**
     * Reads values back in exactly the order writeToParcel wrote them; a reordering on one side
     * only would put each value into the wrong field.
     */
    private Account(Parcel in) {
        holder = in.readString();
        digits = in.readString();
        validUntil = in.readString();

        // writeParcelable stores the class name with the object, so reading needs a class loader
        // that can resolve that enum class.
        accountType = in.readParcelable(AccountType.class.getClassLoader());
        creditCardType = in.readParcelable(PWCreditCardType.class.getClassLoader());
        token = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(holder);
        out.writeString(digits);
        out.writeString(validUntil);

        // The nested enums are written as Parcelables, so each one writes its own ordinal after
        // its class name.
        out.writeParcelable(accountType, flags);
        out.writeParcelable(creditCardType, flags);
        out.writeString(token);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild an Account from a Parcel.
     */
    public static final Parcelable.Creator<Account> CREATOR =
            new Parcelable.Creator<Account>() {

                @Override
                public Account createFromParcel(Parcel source) {
                    return new Account(source);
                }

                @Override
                public Account[] newArray(int size) {
                    return new Account[size];
                }
            };
}
