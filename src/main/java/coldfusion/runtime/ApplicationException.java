package coldfusion.runtime;

import coldfusion.util.RB;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the server's unchecked errors. Unless a message is given, the message is read from the
 * RB bundle of the exception's package, keyed by its simple class name, with the public fields of
 * the exception filled in as {0}, {1}... in the order they are declared.
 */
public class ApplicationException extends RuntimeException {

    public ApplicationException() {
    }

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(Throwable cause) {
        super(cause);
    }

    public String getMessage() {
        String message = super.getMessage();
        if (message != null && getCause() == null) {
            return message;
        }
        List<Object> args = new ArrayList<Object>();
        for (Field field : getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                try {
                    args.add(field.get(this));
                } catch (IllegalAccessException e) {
                    args.add(null);
                }
            }
        }
        return RB.getString(getClass(), getClass().getSimpleName(), args.toArray());
    }
}
