package coldfusion.server;

import coldfusion.runtime.ApplicationException;

/**
 * A service could not load or store its settings.
 */
public class ServiceException extends ApplicationException {

    public String detail;

    public ServiceException(Throwable cause) {
        super(cause);
        this.detail = cause.toString();
    }
}
