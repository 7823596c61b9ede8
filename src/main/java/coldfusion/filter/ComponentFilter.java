package coldfusion.filter;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFComponent;
import coldfusion.runtime.Struct;

import java.io.File;
import java.util.Map;

/**
 * Invokes the method named by the request on the requested component (remote functions only), with the
 * URL and form fields as its arguments, and writes the result.
 */
public class ComponentFilter extends FusionFilter {

    public static class MethodNotSpecifiedException extends ApplicationException {
    }

    public static class UndefinedMethodException extends ApplicationException {
        public String method;
        public String component;

        public UndefinedMethodException(String method, String component) {
            this.method = method;
            this.component = component;
        }
    }

    public static class MethodNotRemoteException extends UndefinedMethodException {
        public MethodNotRemoteException(String method, String component) {
            super(method, component);
        }
    }

    public ComponentFilter() {
        super(null);
    }

    public void invoke(FusionContext context) throws Throwable {
        Map<String, Object> args = new Struct();
        args.putAll(context.getUrlScope());
        args.putAll(context.getFormScope());
        Object method = args.remove("method");
        if (method == null || method.toString().isEmpty()) {
            throw new MethodNotSpecifiedException();
        }
        CFComponent component = CFComponent.load(new File(context.getPagePath()));
        CFComponent.Function function = component.getFunction(method.toString());
        if (function == null) {
            throw new UndefinedMethodException(method.toString(), component.getName());
        }
        if (!"remote".equalsIgnoreCase(function.access)) {
            throw new MethodNotRemoteException(function.name, component.getName());
        }
        String result = component.invoke(function.name, args);
        context.getResponse().setContentType("text/plain;charset=UTF-8");
        context.getResponse().getWriter().write(result);
    }
}
