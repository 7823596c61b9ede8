package coldfusion.tagext;

import coldfusion.runtime.ApplicationException;

import java.io.IOException;

/**
 * A tag's output could not be written.
 */
public class OutputException extends ApplicationException {

    public String detail;

    public OutputException(IOException e) {
        super(e);
        this.detail = e.toString();
    }
}
