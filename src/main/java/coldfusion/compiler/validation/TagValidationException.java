package coldfusion.compiler.validation;

import coldfusion.runtime.ApplicationException;

/**
 * A tag's attributes break its rules. Subclasses carry public fields for the message.
 */
public class TagValidationException extends ApplicationException {
}
