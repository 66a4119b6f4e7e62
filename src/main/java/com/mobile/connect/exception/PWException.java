package com.mobile.connect.exception;

/**
 * The PWException is presented to all public methods. Every exception comes with a {@link PWError} object. This object contains classification
 * parameters for the occurring error as {@link PWError#PWErrorType} or a more precise error code like
 * {@link PWError#getErrorCode()}
 */
public class PWException extends Exception {

	//Attribute of exception
	/** The _error. */
	private PWError _error;
	
	/**
	 * Check argument.
	 *
	 * @param parameter the parameter
	 * @param error the error
	 * @throws PWException the pW exception
	 */
	public static void checkArgument(boolean parameter, PWError error) throws PWException {
    	// The error object is built by the caller before this runs, so it is created even when the
    	// check passes.
    	if (!parameter) {
    		throw new PWException(error);
    	}
    }
	
	/**
	 * Check not null.
	 *
	 * @param <T> the generic type
	 * @param reference the reference
	 * @param error the error
	 * @return the t
	 * @throws PWException the pW exception
	 */
	public static <T> T checkNotNull(T reference, PWError error) throws PWException {
    	if (reference == null) {
    		throw new PWException(error);
    	}
		// Returning the reference lets callers check it and assign it in a single expression.
		return reference;
    }

	/**
	 * Instantiates a new pW exception.
	 *
	 * @param error the error
	 */
	public PWException(PWError error) {
		// The exception message is built from the error as "type: code message", so the error must
		// not be null. The same PWError stays available through getError().
		super(error.getErrorType() + ": " + error.getErrorCode() + " " + error.getErrorMessage());
		_error = error;
	}
	
	/**
	 * Instantiates a new pW exception.
	 *
	 * @param error the error
	 * @param innerException the inner exception
	 */
	public PWException(PWError error, Throwable innerException) {
		// Same message format as the one-argument constructor, with the inner exception kept as
		// the cause.
		super(error.getErrorType() + ": " + error.getErrorCode() + " " + error.getErrorMessage(), innerException);
		_error = error;
	}
	
	/**
	 * Gets the error.
	 *
	 * @return the error
	 */
	public PWError getError() {
		return _error;
	}
}
