package javax.ws.rs;

import java.net.URI;

import javax.ws.rs.core.Response;

/** 
 * <b>Typesafe exception</b> that wraps an error
 * {@link javax.ws.rs.core.Response response} with a redirection status code in
 * the range 300 to 399. This exception can be thrown by custom providers or
 * application code to inform the client that the result can be found at a
 * different location.
 *
 */
public class RedirectionException extends WebApplicationException {
    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -2584325408291098012L;

    /**
     * Construct a new exception instance with the supplied status code of the
     * error response to be constructed. The required location URI defines the
     * target URI for the response Location header.
     *
     * @param status   response status (must be in the range 300 to 399).
     * @param location target location URI to be used for the response Location header.
     * @throws IllegalArgumentException if status code is not in the range 300 to 399.
     */
    public RedirectionException(final Response.Status status, final URI location) {
        // The location is placed in the Location header before the status is checked. For example,
        // 301 passes and 404 throws IllegalArgumentException.
        super((Throwable) null, checked(Response.status(status).location(location).build()));
    }

    /**
     * Returns the target location URI of the redirection exception.
     * 
     * @return target redirect URI.
     */
	public URI getLocation() {
		// The value comes from the stored response's Location header, not from a separate field.
		return getResponse().getLocation();
	}    

    /**
     * Construct a new exception instance with the supplied message, status code of the
     * error response to be constructed, and a location URI of the response.
     *
     * @param message string message of the constructed exception.
     * @param status  response status (must be in the range 300 to 399).
     * @param location target location URI to be used for the response Location header.
     * @throws IllegalArgumentException if status code is not in the range 300 to 399.
     */
    public RedirectionException(final String message, final Response.Status status, final URI location) {
        super(message, null, checked(Response.status(status).location(location).build()));
    }

    /**
     * Construct a new exception instance  with the supplied status code and a
     * location URI of the redirection response.
     *
     * @param status   response status (must be in the range 300 to 399).
     * @param location target location URI to be used for the response Location header.
     * @throws IllegalArgumentException if status code is not in the range 300 to 399.
     */
    public RedirectionException(final int status, final URI location) {
        // Response.status(int) builds from the raw code, so any 3xx passes, including codes
        // without a Response.Status constant.
        super((Throwable) null, checked(Response.status(status).location(location).build()));
    }

    /**
     * Construct a new instance with the supplied message, status code and location URI of the
     * error response to be constructed.
     *
     * @param message string message of the constructed exception.
     * @param status   response status (must be in the range 300 to 399).
     * @param location target location URI to be used for the response Location header.
     * @throws IllegalArgumentException if status code is not in the range 300 to 399.
     */
    public RedirectionException(final String message, final int status, final URI location) {
        super(message, null, checked(Response.status(status).location(location).build()));
    }

    /**
     * Construct a new instance with the supplied redirection response.
     * 
     * @param response error response (status code must be in the range 300 to 399).
     * @throws IllegalArgumentException if status code is not in the range 300 to 399.
     */
    public RedirectionException(final Response response) {
        // The (Throwable) null cast selects the cause-and-response superclass constructor, since a
        // bare null would also match a String parameter.
        super((Throwable) null, checked(response));
    }

    /**
     * Construct a new instance with the supplied redirection response and string message.
     *
     * @param message string message of the constructed exception.
     * @param response error response (status code must be in the range 300 to 399).
     * @throws IllegalArgumentException if status code is not in the range 300 to 399.
     */
    public RedirectionException(final String message, final Response response) {
        // A supplied response is only checked. Its Location header is whatever the caller set, and
        // getLocation reads it back.
        super(message, (Throwable) null, checked(response));
    }

    /**
     * It is static so that it can run inside the super(...) arguments. It rejects any status
     * outside 300 to 399.
     */
    private static Response checked(Response response) {
        // Only the status family is checked. A missing Location header is not rejected here.
        WebApplicationException.validate(response, Response.Status.Family.REDIRECTION);
        return response;
    }
}
