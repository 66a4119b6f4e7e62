package javax.ws.rs;

import javax.ws.rs.core.Response;

/** 
 * <b>Typesafe exception</b> that wraps an error 
 * {@link javax.ws.rs.core.Response response} with a client error status code 
 * in the range 400 to 499. This exception can be thrown by custom providers
 * or application code to indicate a client 4xx error.
 * 
 * @see javax.ws.rs.core.Response.Status.Family#CLIENT_ERROR
 * 
 */
public class ClientErrorException extends WebApplicationException {
    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -4101970664444907990L;

    /**
     * Construct a new instance with the supplied response status and an empty entity.
     *
     * @param status response status (must be in the range 400 to 499).
     * @throws IllegalArgumentException if status code is not in the range 400 to 499.
     */
    public ClientErrorException(final Response.Status status) {
        // The (Throwable) null cast selects the cause-and-response superclass constructor, since a
        // bare null would also match a String parameter.
        super((Throwable) null, checked(Response.status(status).build()));
    }

    /**
     * Construct a new instance with the supplied response status and message to be used as a
     * response entity.
     *
     * @param message string message to be used as entity of the constructed response.
     * @param status  response status (must be in the range 400 to 499).
     * @throws IllegalArgumentException if status code is not in the range 400 to 499.
     */
    public ClientErrorException(final String message, final Response.Status status) {
        super(message, null, checked(Response.status(status).build()));
    }

    /**
     * Construct a new instance with the supplied response status and an empty entity.
     *
     * @param status response status (must be in the range 400 to 499).
     * @throws IllegalArgumentException if status code is not in the range 400 to 499.
     */
    public ClientErrorException(final int status) {
        // Response.status(int) builds from the raw code. For example, 404 passes the check and 200
        // throws IllegalArgumentException.
        super((Throwable) null, checked(Response.status(status).build()));
    }

    /**
     * Construct a new instance with the supplied response status and message to be used as a
     * response entity.
     *
     * @param message string message to be used as entity of the constructed response.
     * @param status  response status (must be in the range 400 to 499).
     * @throws IllegalArgumentException if status code is not in the range 400 to 499.
     */
    public ClientErrorException(final String message, final int status) {
        super(message, null, checked(Response.status(status).build()));
    }

    /**
     * Construct a new instance with the supplied response.
     * 
     * @param response  error response (status code must be in the range 400 to 499).
     * @throws IllegalArgumentException if status code of the response is not in the
     *     range 400 to 499
     */
    public ClientErrorException(final Response response) {
        // A supplied response is not rebuilt, only checked. For example, a 302 response throws
        // IllegalArgumentException.
        super((Throwable) null, checked(response));
    }

    /**
     * Construct a new instance with the supplied message and response.
     *
     * @param message  string message of the constructed exception.
     * @param response error response (status code must be in the range 400 to 499).
     * @throws IllegalArgumentException if status code of the response is not in the
     *     range 400 to 499
     */
    public ClientErrorException(final String message, final Response response) {
        // The cast makes the choice of the message, cause and response superclass constructor
        // explicit.
        super(message, (Throwable) null, checked(response));
    }

    /**
     * Construct a new instance with the supplied response status and an empty entity.
     *
     * @param status response status (must be in the range 400 to 499).
     * @param cause  original exception that caused this exception to be raised.
     * @throws IllegalArgumentException if status code is not in the range 400 to 499.
     */
    public ClientErrorException(final Response.Status status, final Throwable cause)  {
        // The cause is passed through unchanged and may be null.
        super(cause, checked(Response.status(status).build()));
    }

    /**
     * Construct a new instance with the supplied response status, message to be used as a
     * response entity, and an optional cause.
     *
     * @param message string message to be used as entity of the constructed response.
     * @param status  response status (must be in the range 400 to 499).
     * @param cause   original exception that caused this exception to be raised.
     * @throws IllegalArgumentException if status code is not in the range 400 to 499.
     */
    public ClientErrorException(final String message, final Response.Status status, final Throwable cause) {
        super(message, cause, checked(Response.status(status).build()));
    }

    /**
     * Construct a new instance with the supplied response status and an empty entity.
     *
     * @param status response status (must be in the range 400 to 499).
     * @param cause  original exception that caused this exception to be raised.
     * @throws IllegalArgumentException if status code is not in the range 400 to 499.
     */
    public ClientErrorException(final int status, final Throwable cause) {
        super(cause, checked(Response.status(status).build()));
    }

    /**
     * Construct a new instance with the supplied response status, message to be used as a
     * response entity, and an optional cause.
     *
     * @param message string message to be used as entity of the constructed response.
     * @param status  response status (must be in the range 400 to 499).
     * @param cause   original exception that caused this exception to be raised.
     * @throws IllegalArgumentException if status code is not in the range 400 to 499.
     */
    public ClientErrorException(final String message, final int status, final Throwable cause) {
        super(message, cause, checked(Response.status(status).build()));
    }

    /**
     * Construct a new instance with the supplied response and an optional cause.
     *
     * @param response error response (status code must be in the range 400 to 499).
     * @param cause    original exception that caused this exception to be raised.
     * @throws IllegalArgumentException if status code of the response is not in the
     *     range 400 to 499
     */
    public ClientErrorException(final Response response, final Throwable cause) {
        super(cause, checked(response));
    }

    /**
     * Construct a new instance with the supplied response and an optional cause.
     *
     * @param message  string message of the constructed exception.
     * @param response error response (status code must be in the range 400 to 499).
     * @param cause    original exception that caused this exception to be raised.
     * @throws IllegalArgumentException if status code of the response is not in the
     *     range 400 to 499
     */
    public ClientErrorException(final String message, final Response response, final Throwable cause) {
        super(message, cause, checked(response));
    }

    /**
     * Every constructor routes its response through here, so no instance exists with a status
     * outside 400 to 499. It is static because it runs inside the super(...) arguments, before the
     * instance exists.
     */
    private static Response checked(Response response) {
        // Checks only the status family, so any 4xx passes, including codes without a
        // Response.Status constant.
        WebApplicationException.validate(response, Response.Status.Family.CLIENT_ERROR);
        return response;
    }

}
