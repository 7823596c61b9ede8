package coldfusion.server.felix;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;

/**
 * The server's optional modules.
 */
public class FelixUtil {

    public static class ModuleNotEnabledException extends ApplicationException {
        public String module;

        public ModuleNotEnabledException(String module) {
            this.module = module;
        }
    }

    /**
     * @throws ModuleNotEnabledException when the runtime setting ajaxEnabled turns the ajax module off
     */
    public static void checkAjaxEnabled() {
        RuntimeServiceImpl runtime = (RuntimeServiceImpl) ServiceFactory.getRuntimeService();
        if (!Cast._boolean(runtime.getSetting("ajaxEnabled"), true)) {
            throw new ModuleNotEnabledException("ajax");
        }
    }
}
