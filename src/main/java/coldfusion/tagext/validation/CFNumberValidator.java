package coldfusion.tagext.validation;

import coldfusion.runtime.Cast;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;

/**
 * Number validation.
 */
public class CFNumberValidator {

    /**
     * Whether numbers are validated strictly (no currency signs or separators): the runtime setting
     * strictNumberValidation, on by default.
     */
    public static boolean getStrictNumberValidation() {
        RuntimeServiceImpl runtime = (RuntimeServiceImpl) ServiceFactory.getRuntimeService();
        return Cast._boolean(runtime.getSetting("strictNumberValidation"), true);
    }
}
