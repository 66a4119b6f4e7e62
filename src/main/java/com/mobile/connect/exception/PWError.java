package com.mobile.connect.exception;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Class PWError. It is used to inform about an error that occurred.
 * The {@link PWError#PWErrorType} which occurred is of great interest as it can
 * give insights concerning the possible problem.
 * A developer message is attached to explain the actions to correct the problem
 */
public class PWError implements Parcelable {
	
	/*
	 * 1000 - Inintiailization Errors
	 */

	/**
	 * Inits the error.
	 *
	 * @return the PW error
	 */
	public static PWError _getInitError() {
		// Factories that have no hint for the developer pass an empty developer message instead of
		// null, so getErrorDeveloperMessage returns a non-null value for them. Each call returns a
		// new instance.
		return new PWError(PWErrorType.PWSytemError, 1005, "The provider must be initialized prior to using any methods. Please intitialize the provider via initializeProvider()", "");
	}
	
	/**
	 * Inits the credentials error.
	 *
	 * @return the PW error
	 */
	public static PWError _getInitCredentialsError() {
		return new PWError(PWErrorType.PWSytemError, 1001, "The provided identifiers and applicationIdentifier are not valid.", "Check that they are not null and not empty.");
	}
	
	/**
	 * Not supported error.
	 *
	 * @return the PW error
	 */
	public static PWError _getNotSupportedError() {
		return new PWError(PWErrorType.PWSytemError, 1011, "The operation is not supported", "");
	}
	
	/**
	 * Gets the internal error.
	 *
	 * @param message the message
	 * @return the internal error
	 */
	public static PWError _getInternalError(String message) {
		// The caller's text becomes the developer message, while the user-facing message stays
		// fixed.
		return new PWError(PWErrorType.PWSytemError, 1010, "An internal error ocured", message);
	}
	
	/*
	 * 11XX - Payment params
	 */

	/**
	 * Requires that Payment params are provided
	 *
	 * @return the PW error
	 */
	public static PWError _getPaymentParamNotProvidedError() {
		return new PWError(PWErrorType.PWPaymentParamsError, 1100, "Payment params are null", "");
	}

	/**
	 * Requires that correct amounts are provided
	 *
	 * @return the PW error
	 */
	public static PWError _getPaymentParamAmountLowerZeroError() {
		return new PWError(PWErrorType.PWPaymentParamsError, 1101, "The amount must be greater than 0.0", "");
	}
	
	/**
	 * Requires that a valid account number is provided
	 *
	 * @return the PW error
	 */
	public static PWError _getPaymentParamAccountNumberError() {
		return new PWError(PWErrorType.PWPaymentParamsError, 1111, "The account number is not valid", "");
	}
	
	/**
	 * Requires that a valid account holder is provided
	 *
	 * @return the PW error
	 */
	public static PWError _getPaymentParamAccountHolderError() {
		return new PWError(PWErrorType.PWPaymentParamsError, 1112, "The account holder name must not be empty", "");
	}
	
	/**
	 * Gets the payment param country code error.
	 *
	 * @return the payment param country code error
	 */
	public static PWError _getPaymentParamCountryCodeError() {
		return new PWError(PWErrorType.PWPaymentParamsError, 1113, "Country code is expected to be in ISO 3166-1 format (two capital letters).", "");
	}
	
	/**
	 * Requires that a valid bank number is provided
	 *
	 * @return the PW error
	 */
	public static PWError _getPaymentParamBankCodeError() {
		return new PWError(PWErrorType.PWPaymentParamsError, 1114, "The bank number is not valid", "");
	}
	
	/**
	 * Requires that credit/debit card is not expired
	 *
	 * @return the PW error
	 */
	public static PWError _getPaymentParamCardExpiredError() {
		return new PWError(PWErrorType.PWPaymentParamsError, 1121, "The card is expired", "");
	}
	
	/**
	 * Requires that card has correct month format
	 *
	 * @return the PW error
	 */
	public static PWError _getPaymentParamCardMonthMalformedError() {
		return new PWError(PWErrorType.PWPaymentParamsError, 1122, "The expiry month is invalid (MM expected)", "");
	}
	
	/**
	 * Requires that card has correct Year format
	 *
	 * @return the PW error
	 */
	public static PWError _getPaymentParamCardYearMalformedError() {
		return new PWError(PWErrorType.PWPaymentParamsError, 1123, "The expiry year is invalid (YYYY expected)", "");
	}
	
	/**
	 * Requires that valid CV/CVV2 code
	 *
	 * @return the PW error
	 */
	public static PWError _getPaymentParamInvalidCVVError() {
		return new PWError(PWErrorType.PWPaymentParamsError, 1124, "The CVV code is invalid (3 to 4 digits expected)", "");
	}
	
	/**
	 * Requires that supported brand for credit card
	 *
	 * @return the PW error
	 */
	public static PWError _getPaymentParamInvalidCCBrand() {
		return new PWError(PWErrorType.PWPaymentParamsError, 1125, "Invalid credit card brand.", "");
	}
	
	/**
	 * Requires that supported brand for debit card
	 *
	 * @return the PW error
	 */
	public static PWError _getPaymentParamInvalidDCBrand() {
		return new PWError(PWErrorType.PWPaymentParamsError, 1126, "Invalid debit card brand.", "");
	}
	
	/**
	 * Requires that currency is supported and not null
	 *
	 * @return the PW error
	 */
	public static PWError _getPaymentParamsCurrenyError() {
		return new PWError(PWErrorType.PWPaymentParamsError, 1133, "The provided currency is not valid.", "Check that you are using a valid currency and do not pass null.");
	}
	
	/**
	 * Requires that a payment method is provided (Card or direct debit)
	 *
	 * @return the PW error
	 */
	public static PWError _getPaymentParamsPaymentMethodError() {
		return new PWError(PWErrorType.PWPaymentParamsError, 1132, "Invalid payment method.", "Only credit card and direct debit are supported.");
	}
	
	/**
	 * Requires that the correct payments are passed
	 *
	 * @return the PW error
	 */
	public static PWError _getPaymentParamsPaymentMethodCheckoutError() {
		return new PWError(PWErrorType.PWPaymentParamsError, 1133, "Invalid transaction type.", "Only preauthorization and debit are supported by the in-app checkout page.");
	}
	
	/**
	 * Requires that the referenced Id is not empty
	 *
	 * @return the PW error
	 */
	public static PWError _getPaymentParamsPreauthorizationIdEmpty() {
		return new PWError(PWErrorType.PWPaymentParamsError, 1131, "The referenced mobileIdentifier must not be empty", "");
	}
	
	/**
	 * Invalid reference
	 *
	 * @return the PW error
	 */
	public static PWError _getPaymentParamsInvalidMobileIdentifier() {
		return new PWError(PWErrorType.PWPaymentParamsError, 1130, "Reference mobileIdentifier is invalid.", "To perform this type of transaction, a valid reference is needed.");
	}
	
	/**
	 * Invalid token format
	 *
	 * @return the PW error
	 */
	public static PWError _getPaymentParamsInvalidTokenFormatError() {
		return new PWError(PWErrorType.PWPaymentParamsError, 1133, "Invalid token format.", "");
	}
	
	/**
	 * Gets the payment params invalid token type code error.
	 *
	 * @return the payment params invalid token type code error
	 */
	public static PWError _getPaymentParamsInvalidTokenTypeCodeError() {
		return new PWError(PWErrorType.PWPaymentParamsError, 1134, "Invalid token type.", "");
	}
	
	/**
	 * Gets the payment params invalid iban error.
	 *
	 * @return the payment params invalid iban error
	 */
	public static PWError _getPaymentParamsInvalidIBANError() {
		return new PWError(PWErrorType.PWPaymentParamsError, 1135, "Invalid IBAN.", "");
	}
	
	/**
	 * Gets the payment params invalid bic error.
	 *
	 * @return the payment params invalid bic error
	 */
	public static PWError _getPaymentParamsInvalidBICError() {
		return new PWError(PWErrorType.PWPaymentParamsError, 1136, "Invalid BIC.", "");
	}
	
	/**
	 * Gets the illegal account format error.
	 *
	 * @return the illegal account format error
	 */
	public static PWError _getIllegalAccountFormatError() {
		return new PWError(PWErrorType.PWPaymentParamsError, 1135, "Illegal format for stored accounts.", "");
	}
	
	/**
	 * Returns a generic payment method error
	 *
	 * @param param the param
	 * @return the pw error
	 */
	public static PWError _getPaymentParamError(String param) {
		// %s prints a null parameter name as "null". For example, "amount" gives "Invalid payment
		// parameter amount.".
		return new PWError(PWErrorType.PWPaymentParamsError, 1199, String.format("Invalid payment parameter %s.", param), "");
	}
	
	/*
	 * 12XX - Transaction state
	 */
	
	/**
	 * Gets the transaction refund not possible error.
	 *
	 * @return the transaction refund not possible error
	 */
	public static PWError _getTransactionRefundNotPossibleError() {
		return new PWError(PWErrorType.PWTransactionStateError, 1201, "Before performing a refund, the transaction needs to be captured/debited.", "");
	}
	
	/**
	 * Gets the transaction not refunded twice error.
	 *
	 * @return the transaction not refunded twice error
	 */
	public static PWError _getTransactionNotRefundedTwiceError() {
		return new PWError(PWErrorType.PWTransactionStateError, 1202, "The transaction cannot be refunded twice.", "");
	}
	
	/**
	 * Gets the transaction incorrect state error.
	 *
	 * @return the transaction incorrect state error
	 */
	public static PWError _getTransactionIncorrectStateError() {
		return new PWError(PWErrorType.PWTransactionStateError, 1204, "The transaction is in the wrong state to be submitted.", "Did you get the transaction from the PWPaymentProvider?");
	}
	
	/**
	 * Gets the transaction not preauthorized error.
	 *
	 * @return the transaction not preauthorized error
	 */
	public static PWError _getTransactionNotPreauthorizedError() {
		return new PWError(PWErrorType.PWTransactionStateError, 1205, "The transaction cannot be captured, it needs to be preauthorized first.", "Has it been authorized before?");
	}
	
	/**
	 * Gets the transactio not preuthorized twice error.
	 *
	 * @return the transactio not preuthorized twice error
	 */
	public static PWError _getTransactioNotPreuthorizedTwiceError() {
		return new PWError(PWErrorType.PWTransactionStateError, 1206, "The Transaction cannot be successfully preauthorized twice.", "");
	}
	
	/**
	 * Gets the transactio signature needs reference.
	 *
	 * @return the transactio signature needs reference
	 */
	public static PWError _getTransactioSignatureNeedsReference() {
		return new PWError(PWErrorType.PWTransactionStateError, 1209, "Transaction to be attached to the signature needs to have a mobileIdentifier.", "Has it been submitted before?");
	}
	
	/**
	 * Gets the transactio not registered.
	 *
	 * @return the transactio not registered
	 */
	public static PWError _getTransactioNotRegistered() {
		return new PWError(PWErrorType.PWTransactionStateError, 1208, "Transaction needs to be registered before it is submitted.", "Transaction needs to be registered before it is submitted.");
	}
	
	/**
	 * Gets the transactio page closed prematurely.
	 *
	 * @return the transactio page closed prematurely
	 */
	public static PWError _getTransactioPageClosedPrematurely() {
		return new PWError(PWErrorType.PWTransactionStateError, 1222, "The payment page has been closed prematurely by the user. The transaction has not been perormed", "Has it been submitted before?");
	}
	
	
	/*
	 * 13XX Security items
	 */
	
	/**
	 * Gets the security invalid checksum.
	 *
	 * @return the security invalid checksum
	 */
	public static PWError _getSecurityInvalidChecksum() {
		return new PWError(PWErrorType.PWSecurityError, 1301, "File loaded from resources does not have valid checksum.", "Make sure you installed the framework correctly and no one has been tampering with the application");
	}
	
	/**
	 * Gets the security ssl validation.
	 *
	 * @return the security ssl validation
	 */
	public static PWError _getSecuritySSLValidation() {
		return new PWError(PWErrorType.PWSecurityError, 1302, "Can't validate the SSL certificate of the remote server, aborting transaction.", "The SSL certificate offered by the remote peer is not signed by the expected CA.");
	}
	
	/*
	 * 5XXX Authentication and system errors
	 */
	
	/**
	 * Authentication required for this resource.
	 *
	 * @return the pW error
	 */
	public static PWError _getAuthenticationRequiredError() {
		// The 500X authentication errors are the only codes in this block that carry
		// PWAuthenticationError. The 51XX and 52XX codes below are classified as system errors.
		return new PWError(PWErrorType.PWAuthenticationError, 5001, "Authentication required for this resource.", "You need to use a profileToken or profileSecureToken in order to access the requested resource.");
	}
	
	/**
	 * Forbidden to access the resource.
	 *
	 * @return the pW error
	 */
	public static PWError _getAuthenticationForbiddenError() {
		return new PWError(PWErrorType.PWAuthenticationError, 5002, "Forbidden to access the resource.", "You are not allowed to access the requested resource.");
	}
	
	/**
	 * The provided credentials do not match.
	 *
	 * @return the pW error
	 */
	public static PWError _getAuthenticationMissmatchError() {
		return new PWError(PWErrorType.PWAuthenticationError, 5003, "The provided credentials do not match.", "Provided credentials do not match the saved ones.");
	}
	
	/**
	 * The account is suspended/disabled
	 *
	 * @return the pW error
	 */
	public static PWError _getAuthenticationSuspendedError() {
		return new PWError(PWErrorType.PWAuthenticationError,5004, "The account is suspended/disabled.", "Reactivate your account.");
	}
	
	/**
	 * Gets the missing malformed error.
	 *
	 * @param field the field
	 * @return the missing malformed error
	 */
	public static PWError _getMissingMalformedError(String field) {
		// The field name is joined by plain concatenation, so a null field gives "null is
		// malformed or missing".
		return new PWError(PWErrorType.PWSytemError, 5100, field + " is malformed or missing", "Check your provided data and execute again");
	}

	/**
	 * Gets the not found transaction group error.
	 *
	 * @return the not found transaction group error
	 */
	public static PWError _getNotFoundTransactionGroupError() {
		return new PWError(PWErrorType.PWSytemError, 5201, "Transaction group not found", "");
	}

	/**
	 * Gets the not found signature error.
	 *
	 * @return the not found signature error
	 */
	public static PWError _getNotFoundSignatureError() {
		return new PWError(PWErrorType.PWSytemError, 5201, "Signature not found", "");
	}
	
	/*
	 * 4XXX Connection errors and 6XXX gateway errors
	 */
	
	/**
	 * Gets the connection remote host not responding.
	 *
	 * @return the connection remote host not responding
	 */
	public static PWError _getConnectionRemoteHostNotResponding() {
		// The 4XXX and 6XXX codes all carry PWSytemError, so callers that need to tell connection
		// failures from gateway failures have to look at the code, not the type.
		return new PWError(PWErrorType.PWSytemError, 4100, "The server did not repond.", "Check if your internet connection is down, otherwise contact the system administrator.");
	}
	
	/**
	 * Gets the connection lost registraton.
	 *
	 * @return the connection lost registraton
	 */
	public static PWError _getConnectionLostRegistraton() {
		// The 43XX codes mean the connection was lost, and the last digit gives the step: 4300
		// executing, 4301 registering, 4302 querying status, 4303 persisting. Only the registering
		// case suggests a retry, while executing points to a status check.
		return new PWError(PWErrorType.PWSytemError, 4301, "Connection to server lost, try registering again", "Transaction is in unknown execution state.");
	}
	
	/**
	 * Gets the connection lost executing.
	 *
	 * @return the connection lost executing
	 */
	public static PWError _getConnectionLostExecuting() {
		return new PWError(PWErrorType.PWSytemError, 4300, "Connection to server lost, transaction state is unknown. Use the checkStatus method of the framework.", "Transaction is in unknown execution state.");
	}
	
	/**
	 * Gets the connection lost querying status.
	 *
	 * @return the connection lost querying status
	 */
	public static PWError _getConnectionLostQueryingStatus() {
		return new PWError(PWErrorType.PWSytemError, 4302, "Connection to server lost, transaction status could not be fetched. Use the checkStatus method again.", "");
	}
	
	/**
	 * Gets the connection lost persisting.
	 *
	 * @return the connection lost persisting
	 */
	public static PWError _getConnectionLostPersisting() {
		return new PWError(PWErrorType.PWSytemError, 4303, "Connection to server lost, try persisiting the verifiation again.", "");
	}
	
	/**
	 * Gets the connection illegal response registering.
	 *
	 * @return the connection illegal response registering
	 */
	public static PWError _getConnectionIllegalResponseRegistering() {
		// The 42XX codes use the same last digits as 43XX, but they cover a malformed response
		// instead of a lost connection.
		return new PWError(PWErrorType.PWSytemError, 4201, "Malformed server response, try registering again.", "Transaction is in unknown execution state.");
	}
	
	/**
	 * Gets the connection illegal response executing.
	 *
	 * @return the connection illegal response executing
	 */
	public static PWError _getConnectionIllegalResponseExecuting() {
		return new PWError(PWErrorType.PWSytemError, 4200, "Malformed server response, transaction state is unknown. Use queryTransactionStatus to get the current status", "");
	}
	
	/**
	 * Gets the connection illegal response querying status.
	 *
	 * @return the connection illegal response querying status
	 */
	public static PWError _getConnectionIllegalResponseQueryingStatus() {
		return new PWError(PWErrorType.PWSytemError, 4202, "Malformed server response, current transaction state could not be fetched. Use the checkStatus again.", "");
	}
	
	/**
	 * Gets the connection illegal response persisting.
	 *
	 * @return the connection illegal response persisting
	 */
	public static PWError _getConnectionIllegalResponsePersisting() {
		return new PWError(PWErrorType.PWSytemError, 4203, "Malformed server response, persist the verification again. Use the checkStatus method of the framework.", "Transaction is in unknown execution state.");
	}
	
	/**
	 * Gets the internal processing error.
	 *
	 * @return the internal processing error
	 */
	public static PWError _getInternalProcessingError() {
		// The 6XXX codes are gateway errors: 6001 for processing and 6002 for signature.
		return new PWError(PWErrorType.PWSytemError, 6001, "Processing gateway error.", "");
	}
	
	/**
	 * Gets the internal signature error.
	 *
	 * @return the internal signature error
	 */
	public static PWError _getInternalSignatureError() {
		return new PWError(PWErrorType.PWSytemError, 6002, "Signature gateway error.", "");
	}
	
	/*
	 * 80XX Other Errors
	 */
	
	/**
	 * Gets the processor error.
	 *
	 * @param code the code
	 * @param description the description
	 * @return the processor error
	 */
	public static PWError _processorError(String code, String description) {
		// Code 8000 covers every processor failure, so the processor's own code and description
		// are kept in separate fields and also joined into the message. For example, code "E1" and
		// description "declined" give the message "E1: declined".
		return new PWError(PWErrorType.PWProcessorError, 8000, code + ": " + description, "For detailed information check the codes provided by the processor.", code, description);
	}
	
	/**
	 * The Enum PWErrorType.
	 */
	public enum PWErrorType {
		
		/** Error generated while submitting parameters. */
		PWPaymentParamsError,
		
		/** Specializations of processor errors. */
		PWProcessorError,
		
		/** Security based errors. */
		PWSecurityError,
		
		/** Illegal state for the transaction. */
		PWTransactionStateError,
		
		/** System or cnfiguration error. */
		PWSytemError,
		
		/** Authentication error. */
		PWAuthenticationError
	}
	
	/** The _error type. */
	private PWErrorType _errorType;
	
	/** The _error code. */
	private int _errorCode;

	/** The _error message. */
	private String _errorMessage;
	
	/** The _processor error code. */
	private String _processorErrorCode;
	
	/** The _processor error description. */
	private String _processorErrorDescription;

	/** The _error developer message. */
	private String _errorDeveloperMessage;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Fields are written in a fixed order that the Parcel constructor reads back in the same
		// order, so any change here must be mirrored there. The type travels as its ordinal, so
		// reordering, inserting or removing PWErrorType constants changes which type a parcelled
		// value is read back as. A null _errorType throws at ordinal(), so a parcelled error
		// always needs a type.
		out.writeInt(_errorType.ordinal());
		out.writeInt(_errorCode);
		out.writeString(_errorMessage);
		out.writeString(_errorDeveloperMessage);
		// The processor fields stay null when the four-argument constructor is used. Parcel string
		// writes accept null and read it back as null, so no placeholder is needed.
		out.writeString(_processorErrorCode);
		out.writeString(_processorErrorDescription);
	}

	/**
	 * Gets the error code.
	 *
	 * @return the error code
	 */
	public int getErrorCode() {
		return _errorCode;
	}

	/**
	 * Gets the error developer message.
	 *
	 * @return the error developer message
	 */
	public String getErrorDeveloperMessage() {
		return _errorDeveloperMessage;
	}

	/**
	 * Gets the error message.
	 *
	 * @return the error message
	 */
	public String getErrorMessage() {
		return _errorMessage;
	}

	/**
	 * Gets the error type.
	 *
	 * @return the error type
	 */
	public PWErrorType getErrorType() {
		return _errorType;
	}

	/**
	 * Gets the processor error code.
	 *
	 * @return the processor error code
	 */
	public String getProcessorErrorCode() {
		return _processorErrorCode;
	}

	/**
	 * Gets the processor error description.
	 *
	 * @return the processor error description
	 */
	public String getProcessorErrorDescription() {
		return _processorErrorDescription;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int describeContents() {
		// No file descriptors are written to the parcel, so no content flags are reported.
		return 0;
	}

	/**
	 * Instantiates a new PWError.
	 *
	 * @param errorType the error type
	 * @param errorCode the error code
	 * @param errorMessage the error message
	 * @param developerMessage the developer message
	 */
	public PWError(PWErrorType errorType, int errorCode, String errorMessage, String developerMessage) {
		this._errorType = errorType;
		this._errorCode = errorCode;
		this._errorMessage = errorMessage;
		// The processor fields are not set here and stay null unless the six-argument constructor
		// is used.
		this._errorDeveloperMessage = developerMessage;
	}
	
	/**
	 * Instantiates a new PWError.
	 *
	 * @param errorType the error type
	 * @param errorCode the error code
	 * @param errorMessage the error message
	 * @param developerMessage the developer message
	 * @param processorErrorCode the processor error code
	 * @param processorErrorDescription the processor error description
	 */
	public PWError(PWErrorType errorType, int errorCode, String errorMessage, String developerMessage, String processorErrorCode, String processorErrorDescription) {
		// Delegates first so the four shared fields are set in one place, then adds the processor
		// fields.
		this(errorType, errorCode, errorMessage, developerMessage);
		this._processorErrorCode = processorErrorCode;
		this._processorErrorDescription = processorErrorDescription;
	}
	
	/**
	 * Instantiates a new PWError.
	 *
	 * @param in the in
	 */
	private PWError(Parcel in) {
		// Convert the _errorType into the enum
		this._errorType = PWErrorType.values()[in.readInt()];
		// The type's ordinal has already been read just above, and values()[...] throws for an
		// index outside the enum. The remaining reads must keep the write order: code, message,
		// developer message, processor code, processor description.
		this._errorCode = in.readInt();
		this._errorMessage = in.readString();
		this._errorDeveloperMessage = in.readString();
		this._processorErrorCode = in.readString();
		this._processorErrorDescription = in.readString();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Only type, code and message appear here; the developer message and processor fields are
		// left out of the text.
		return "PWError[type:" + _errorType + ", code:" + _errorCode + ", msg:" + _errorMessage + "]";
	}

	/** The _creator. */
	public static final Parcelable.Creator<PWError> CREATOR = new Parcelable.Creator<PWError>() {

		/* (non-Javadoc)
		 * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
		 */
		@Override
		public PWError createFromParcel(Parcel in) {
			// Rebuilds the error through the private Parcel constructor, which relies on the write
			// order in writeToParcel.
			return new PWError(in);
		}

		/* (non-Javadoc)
		 * @see android.os.Parcelable.Creator#newArray(int)
		 */
		@Override
		public PWError[] newArray(int size) {
			// Array slots start out null; nothing is read from a parcel here.
			return new PWError[size];
		}
	};
}
