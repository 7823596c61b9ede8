package coldfusion.filter;

import coldfusion.util.RB;

import javax.servlet.http.HttpServletResponse;

/**
 * The single-IP developer edition serves only requests that come from this machine.
 */
public class LicenseFilter extends FusionFilter {

    public LicenseFilter(FusionFilter next) {
        super(next);
    }

    public void invoke(FusionContext context) throws Throwable {
        String address = context.getRequest().getRemoteAddr();
        if (!IPFilterUtils.isLocalAddress(address)) {
            context.getResponse().sendError(HttpServletResponse.SC_FORBIDDEN,
                    RB.getString(this, "LicenseFilter.SingleIP", address));
            return;
        }
        next.invoke(context);
    }
}
