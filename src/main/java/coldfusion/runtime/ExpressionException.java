package coldfusion.runtime;

/**
 * An error in evaluating an expression or calling a function.
 */
public class ExpressionException extends ApplicationException {

    public ExpressionException() {
    }

    public ExpressionException(String message) {
        super(message);
    }
}
