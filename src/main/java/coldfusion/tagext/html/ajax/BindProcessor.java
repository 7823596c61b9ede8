package coldfusion.tagext.html.ajax;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.PageContext;

/**
 * Writes the script of a bind expression. Bind types: 0 a plain expression of {field} references,
 * 1 javascript:FUNCTION({field},...), 2 cfc:COMPONENT.PATH.METHOD({field},...), 3 url:URL?name={field}.
 * A {field} (also {field@event}: change by default) is the value of the page element with that id or name;
 * the bind runs on load when asked, and whenever a bound field changes. Its result goes into the target
 * element's attribute, or, for a url bind without one, the page it loads fills the target element; with
 * setBindToFunction(true) the target is a function that is passed the result and the addBindToParam values.
 */
public class BindProcessor {

    private static final Pattern PARAM = Pattern.compile("\\{([^{}@]+)(?:@(\\w+))?\\}");

    private static final String[] PREFIXES = {null, "javascript:", "cfc:", "url:"};

    private String errorHandler;

    private boolean output = true;

    private boolean bindToFunction;

    private final Map<String, String> bindToParams = new LinkedHashMap<String, String>();

    private int bindType;

    private String target;

    private String targetAttr;

    private String expression;

    private final List<String[]> fields = new ArrayList<String[]>();

    /**
     * The type of the bind expression by its prefix; 0 when it has none.
     */
    public static int getBindType(String bind) {
        String b = bind.trim().toLowerCase();
        for (int type = 1; type < PREFIXES.length; type++) {
            if (b.startsWith(PREFIXES[type])) {
                return type;
            }
        }
        return 0;
    }

    public void setErrorHandler(String errorHandler) {
        this.errorHandler = errorHandler;
    }

    /** False to write nothing yet: generateDirectCall writes the call later. */
    public void setOutput(boolean output) {
        this.output = output;
    }

    public void setBindToFunction(boolean bindToFunction) {
        this.bindToFunction = bindToFunction;
    }

    /** A value passed to the target function after the bind's result. */
    public void addBindToParam(String name, String value) {
        bindToParams.put(name, value);
    }

    public int getBindType() {
        return bindType;
    }

    /**
     * Parses the bind and, unless output is off, writes its function, its listeners on the bound fields and,
     * when bindOnLoad, its run on load.
     *
     * @param typeWhenNoPrefix the type of a bind without prefix, or -1 for a plain expression
     */
    public void processBind(String target, String targetAttr, String targetEvent, String bind, boolean bindOnLoad,
            HtmlAssembler htmlAssembler, int typeWhenNoPrefix, PageContext pageContext) {
        this.target = target;
        this.targetAttr = targetAttr;
        bindType = getBindType(bind);
        expression = bind.trim();
        if (bindType > 0) {
            expression = expression.substring(PREFIXES[bindType].length());
        } else if (typeWhenNoPrefix >= 0) {
            bindType = typeWhenNoPrefix;
        }
        Matcher m = PARAM.matcher(expression);
        while (m.find()) {
            fields.add(new String[] {m.group(1).trim(), m.group(2) == null ? "change" : m.group(2)});
        }
        if (!output) {
            return;
        }
        assembleImports(htmlAssembler);
        String function = htmlAssembler.openFunction("bind", "run", true, false, null);
        generateDirectCall(htmlAssembler);
        htmlAssembler.closeFunction();
        htmlAssembler.newLine();
        for (String[] field : fields) {
            htmlAssembler.appendContent("ColdFusion.Bind.onEvent(").appendContent(HtmlAssembler.singleQuote(field[0]))
                    .appendContent(',').appendContent(HtmlAssembler.singleQuote(field[1])).appendContent(',')
                    .appendContent(function).appendContent(");\n");
        }
        if (bindOnLoad) {
            htmlAssembler.setEventOnLoad(function);
        }
    }

    /** Imports the scripts the bind runs with. */
    public void assembleImports(HtmlAssembler htmlAssembler) {
        htmlAssembler.importJS("/package/cfajax.js");
    }

    /**
     * Writes the statement that runs the bind and delivers its result.
     */
    public void generateDirectCall(HtmlAssembler htmlAssembler) {
        String onError = errorHandler == null ? "null" : errorHandler;
        String call;
        switch (bindType) {
        case 1:
            call = deliver(fill(expression, false));
            break;
        case 2:
            int paren = expression.indexOf('(');
            String path = paren < 0 ? expression : expression.substring(0, paren);
            int dot = path.lastIndexOf('.');
            String args = cfcArguments(paren < 0 ? ""
                    : expression.substring(paren + 1, Math.max(paren + 1, expression.lastIndexOf(')'))));
            call = "ColdFusion.Bind.cfc(" + HtmlAssembler.singleQuote("/" + path.substring(0, dot).replace('.', '/') + ".cfc")
                    + "," + HtmlAssembler.singleQuote(path.substring(dot + 1)) + "," + args + "," + callback() + "," + onError + ");";
            break;
        case 3:
            String url = fill(expression, true);
            call = targetAttr == null && !bindToFunction
                    ? "ColdFusion.Bind.load(" + HtmlAssembler.singleQuote(target) + "," + url + "," + onError + ");"
                    : "ColdFusion.Bind.url(" + url + "," + callback() + "," + onError + ");";
            break;
        default:
            call = deliver(fill(expression, false));
        }
        htmlAssembler.appendContent(call);
    }

    /** The expression as JavaScript: for types 0 and 3 a string concatenation, else code; {field}s as values. */
    private String fill(String text, boolean encode) {
        boolean code = bindType == 1;
        StringBuilder js = new StringBuilder();
        Matcher m = PARAM.matcher(text);
        int last = 0;
        while (m.find()) {
            String literal = text.substring(last, m.start());
            js.append(code ? literal : (literal.isEmpty() ? "" : HtmlAssembler.singleQuote(literal) + "+"));
            String value = value(m.group(1).trim());
            js.append(encode ? "encodeURIComponent(" + value + ")" : value).append(code ? "" : "+");
            last = m.end();
        }
        String rest = text.substring(last);
        js.append(code ? rest : HtmlAssembler.singleQuote(rest));
        return js.toString();
    }

    /**
     * The arguments of a cfc bind as a JavaScript object: name={field} sends the field's value under name,
     * name=constant the constant, and a bare {field} the field's value under its id.
     */
    private static String cfcArguments(String list) {
        StringBuilder args = new StringBuilder("{");
        for (String arg : list.split(",")) {
            int eq = arg.indexOf('=');
            String given = arg.substring(eq + 1).trim();
            Matcher field = PARAM.matcher(given);
            boolean isField = field.matches();
            String name = eq >= 0 ? arg.substring(0, eq).trim() : isField ? field.group(1).trim() : "";
            if (!name.isEmpty()) {
                args.append(args.length() > 1 ? "," : "").append(HtmlAssembler.singleQuote(name)).append(':')
                        .append(isField ? value(field.group(1).trim())
                                : HtmlAssembler.singleQuote(given.replaceAll("^(['\"])(.*)\\1$", "$2")));
            }
        }
        return args.append('}').toString();
    }

    private static String value(String field) {
        return "ColdFusion.Bind.getValue(" + HtmlAssembler.singleQuote(field) + ")";
    }

    private String callback() {
        return "function(_r){" + deliver("_r") + "}";
    }

    private String deliver(String value) {
        if (bindToFunction) {
            StringBuilder call = new StringBuilder(target).append('(').append(value);
            for (String param : bindToParams.values()) {
                call.append(',').append(param);
            }
            return call.append(");").toString();
        }
        return "ColdFusion.Bind.assign(" + HtmlAssembler.singleQuote(target) + ","
                + HtmlAssembler.singleQuote(targetAttr == null ? "innerHTML" : targetAttr) + "," + value + ");";
    }
}
