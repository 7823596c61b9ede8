package coldfusion.filter;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Fills the URL scope from the query string and, when the chain needs it, the form scope from the posted fields.
 */
public class GlobalsFilter extends FusionFilter {

    private final boolean needsFormScope;

    public GlobalsFilter(FusionFilter next, boolean needsFormScope) {
        super(next);
        this.needsFormScope = needsFormScope;
    }

    public void invoke(FusionContext context) throws Throwable {
        HttpServletRequest req = context.getRequest();
        Map<String, String> url = new HashMap<String, String>();
        List<String> queryNames = new ArrayList<String>();
        if (req.getQueryString() != null) {
            for (String pair : req.getQueryString().split("&")) {
                int i = pair.indexOf('=');
                String name = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
                url.put(name, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                queryNames.add(name);
            }
        }
        context.setUrlScope(url);
        if (needsFormScope && "POST".equals(req.getMethod())) {
            Map<String, String> form = new HashMap<String, String>();
            for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet()) {
                // the query string's values come first, then the posted ones
                int fromQuery = Collections.frequency(queryNames, e.getKey());
                if (e.getValue().length > fromQuery) {
                    form.put(e.getKey(), String.join(",", Arrays.asList(e.getValue()).subList(fromQuery, e.getValue().length)));
                }
            }
            context.setFormScope(form);
        }
        next.invoke(context);
    }
}
