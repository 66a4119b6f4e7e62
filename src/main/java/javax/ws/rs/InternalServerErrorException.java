package javax.ws.rs;

import javax.ws.rs.core.Response;

/** 
 * <b>Typesafe exception</b> that wraps an error
 * {@link javax.ws.rs.core.Response response} with an internal server error
 * status code (HTTP status code 500).
 *
 */
public class InternalServerErrorException extends ServerErrorException {
    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -6515710697540553309L;

    /**
     * Construct a new exception instance with an empty response entity.
     */
    public InternalServerErrorException() {
        // The status is fixed at 500, so constructors using the constant never fail the status
        // check.
        super(Response.Status.INTERNAL_SERVER_ERROR);
    }

    /**
     * Construct a new exception instance with the supplied message used as an
     * entity of the constructed response.
     *
     * @param message string message to be used as entity of the constructed response.
     */
    public InternalServerErrorException(final String message) {
        super(message, Response.Status.INTERNAL_SERVER_ERROR);
    }

    /**
     * Construct a new exception instance with the supplied response.
     * 
     * @param response error response (status code must be 500).
     * @throws IllegalArgumentException if status code of the response is not 500.
     */
    public InternalServerErrorException(final Response response) {
        // A supplied response must be exactly 500. For example, 503 throws
        // IllegalArgumentException even though it is a server error.
        super(checked(response));
    }

    /**
     * Construct a new exception instance with the supplied response and message.
     *
     * @param message  string message of the constructed exception.
     * @param response error response (status code must be 500).
     * @throws IllegalArgumentException if status code of the response is not 500.
     */
    public InternalServerErrorException(final String message, final Response response) {
        super(message, checked(response));
    }

    /**
     * Construct a new exception instance with an empty response entity and original cause.
     *
     * @param cause  original exception that caused this exception to be raised.
     */
    public InternalServerErrorException(final Throwable cause) {
        // The cause is passed through unchanged and may be null.
        super(Response.Status.INTERNAL_SERVER_ERROR, cause);
    }

    /**
     * Construct a new exception instance with the supplied message used as an
     * entity of the constructed response and original cause.
     *
     * @param message string message to be used as entity of the constructed response.
     * @param cause   original exception that caused this exception to be raised.
     */
    public InternalServerErrorException(final String message, final Throwable cause) {
        super(message, Response.Status.INTERNAL_SERVER_ERROR, cause);
    }

    /**
     * Construct a new exception instance with the supplied response and original cause.
     *
     * @param response error response (status code must be 500).
     * @param cause    original exception that caused this exception to be raised.
     * @throws IllegalArgumentException if status code of the response is not 500.
     */
    public InternalServerErrorException(final Response response, final Throwable cause) {
        super(checked(response), cause);
    }

    /**
     * Construct a new exception instance with the supplied response, message and
     * original cause.
     *
     * @param message  string message of the constructed exception.
     * @param response error response (status code must be 500).
     * @param cause    original exception that caused this exception to be raised.
     * @throws IllegalArgumentException if status code of the response is not 500.
     */
    public InternalServerErrorException(final String message, final Response response, final Throwable cause) {
        super(message, checked(response), cause);
    }

    /**
     * It is static so that it can run inside the super(...) arguments. It checks one exact status,
     * not a status family.
     */
    private static Response checked(Response response) {
        // Only the status is compared. Entity and headers are not inspected.
        WebApplicationException.validate(response, Response.Status.INTERNAL_SERVER_ERROR);
        return response;
    }
}
