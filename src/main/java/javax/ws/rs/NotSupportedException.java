package javax.ws.rs;

import javax.ws.rs.core.Response;

/** 
 * <b>Typesafe exception</b> that wraps an error
 * {@link javax.ws.rs.core.Response response} with a unsupported media type
 * error status code. This exception can be thrown by custom providers or
 * application code to indicate only a limited set of supported request entity
 * (content) media types.
 * 
 * 
 */
public class NotSupportedException extends ClientErrorException {
    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -8286622745725405656L;

    /**
     * Construct a new exception instance with an empty response entity.
     */
    public NotSupportedException() {
        // The fixed 415 status passes here. ClientErrorException still validates it against the
        // 4xx family, which 415 always satisfies.
        super(Response.Status.UNSUPPORTED_MEDIA_TYPE);
    }

    /**
     * Construct a new exception instance with the supplied message used as an
     * entity of the constructed response.
     *
     * @param message string message to be used as entity of the constructed response.
     */
    public NotSupportedException(final String message) {
        super(message, Response.Status.UNSUPPORTED_MEDIA_TYPE);
    }

    /**
     * Construct a new exception instance with the supplied response.
     * 
     * @param response error response (status code must be 415).
     * @throws IllegalArgumentException if status code of the response is not 415.
     */
    public NotSupportedException(final Response response) {
        // The response must be exactly 415. For example, 400 throws IllegalArgumentException here,
        // although ClientErrorException alone would accept it.
        super(checked(response));
    }

    /**
     * Construct a new exception instance with the supplied response and message.
     *
     * @param message  string message of the constructed exception.
     * @param response error response (status code must be 415).
     * @throws IllegalArgumentException if status code of the response is not 415.
     */
    public NotSupportedException(final String message, final Response response) {
        super(message, checked(response));
    }

    /**
     * Construct a new exception instance with an empty response entity and original cause.
     *
     * @param cause  original exception that caused this exception to be raised.
     */
    public NotSupportedException(final Throwable cause) {
        // The cause is passed through unchanged and may be null.
        super(Response.Status.UNSUPPORTED_MEDIA_TYPE, cause);
    }

    /**
     * Construct a new exception instance with the supplied message used as an
     * entity of the constructed response and original cause.
     *
     * @param message string message to be used as entity of the constructed response.
     * @param cause   original exception that caused this exception to be raised.
     */
    public NotSupportedException(final String message, final Throwable cause) {
        super(message, Response.Status.UNSUPPORTED_MEDIA_TYPE, cause);
    }

    /**
     * Construct a new exception instance with the supplied response and original cause.
     *
     * @param response error response (status code must be 415).
     * @param cause    original exception that caused this exception to be raised.
     * @throws IllegalArgumentException if status code of the response is not 415.
     */
    public NotSupportedException(final Response response, final Throwable cause) {
        super(checked(response), cause);
    }

    /**
     * Construct a new exception instance with the supplied response, message and
     * original cause.
     *
     * @param message  string message of the constructed exception.
     * @param response error response (status code must be 415).
     * @param cause    original exception that caused this exception to be raised.
     * @throws IllegalArgumentException if status code of the response is not 415.
     */
    public NotSupportedException(final String message, final Response response, final Throwable cause) {
        super(message, checked(response), cause);
    }

    /**
     * It is static so that it can run inside the super(...) arguments. The exact-415 check runs
     * before ClientErrorException's family check.
     */
    private static Response checked(Response response) {
        // Only the status is compared. Entity and headers are not inspected.
        WebApplicationException.validate(response, Response.Status.UNSUPPORTED_MEDIA_TYPE);
        return response;
    }
}
