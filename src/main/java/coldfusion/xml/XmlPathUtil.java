package coldfusion.xml;

import coldfusion.filter.FusionContext;

import java.io.File;

/**
 * Paths of the XML functions.
 */
public class XmlPathUtil {

    /**
     * The folder of the page being run, or null outside a page.
     */
    public static String getTemplatePathBaseDir() {
        FusionContext context = FusionContext.getCurrent();
        if (context == null || context.getPagePath() == null) {
            return null;
        }
        return new File(context.getPagePath()).getAbsoluteFile().getParent();
    }
}
