/*
 * Stand-in for the CFML engine, a whole engine that is not rebuilt here. It reads a tag-syntax .cfc file:
 * each <cffunction name access returntype> with its <cfargument name type required> and one <cfreturn ...>.
 * Invoking a function returns its <cfreturn> expression with each #arguments.NAME# replaced by the value
 * passed (a quoted literal loses its quotes). Nothing else of CFML.
 */
package coldfusion.runtime;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CFComponent {

    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;

    private static final Pattern FUNCTION = Pattern.compile("<cffunction\\b([^>]*)>(.*?)</cffunction>", FLAGS);

    private static final Pattern ARGUMENT = Pattern.compile("<cfargument\\b([^>]*?)/?>", FLAGS);

    private static final Pattern RETURN = Pattern.compile("<cfreturn\\s+(.*?)\\s*/?>", FLAGS);

    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");

    private static final Pattern REFERENCE = Pattern.compile("#arguments\\.(\\w+)#", Pattern.CASE_INSENSITIVE);

    public static class Argument {
        public final String name, type;
        public final boolean required;

        Argument(Map<String, String> attributes) {
            name = attributes.get("name");
            type = attributes.getOrDefault("type", "any");
            required = Cast._boolean(attributes.get("required"));
        }
    }

    public static class Function {
        public final String name, access, returnType;
        public final List<Argument> arguments = new ArrayList<Argument>();
        final String returnExpression;

        Function(Map<String, String> attributes, String body) {
            name = attributes.get("name");
            access = attributes.getOrDefault("access", "public");
            returnType = attributes.getOrDefault("returntype", "any");
            Matcher a = ARGUMENT.matcher(body);
            while (a.find()) {
                arguments.add(new Argument(attributes(a.group(1))));
            }
            Matcher r = RETURN.matcher(body);
            returnExpression = r.find() ? r.group(1) : "";
        }
    }

    /** A required argument was not passed. */
    public static class MissingArgumentException extends ApplicationException {
        public MissingArgumentException(String function, String argument) {
            super("The argument " + argument + " of the function " + function + " is required but was not passed in.");
        }
    }

    private final String name;

    private final Map<String, Function> functions = new LinkedHashMap<String, Function>();

    private CFComponent(String name, String source) {
        this.name = name;
        Matcher f = FUNCTION.matcher(source);
        while (f.find()) {
            Function function = new Function(attributes(f.group(1)), f.group(2));
            functions.put(function.name.toLowerCase(), function);
        }
    }

    public static CFComponent load(File file) throws IOException {
        String source = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return new CFComponent(file.getName().replaceAll("(?i)\\.cfc$", ""), source);
    }

    /** The component's name: its file name without .cfc. */
    public String getName() {
        return name;
    }

    public Collection<Function> getFunctions() {
        return functions.values();
    }

    /** The function of that name, in any case, or null. */
    public Function getFunction(String name) {
        return functions.get(name.toLowerCase());
    }

    /**
     * Runs the function with the arguments (matched by name in any case).
     */
    public String invoke(String functionName, Map<String, ?> args) {
        Function function = getFunction(functionName);
        Struct values = new Struct();
        values.putAll(args);
        for (Argument argument : function.arguments) {
            if (argument.required && values.get(argument.name) == null) {
                throw new MissingArgumentException(function.name, argument.name);
            }
        }
        String expression = function.returnExpression;
        if (expression.length() > 1 && (expression.startsWith("\"") && expression.endsWith("\"")
                || expression.startsWith("'") && expression.endsWith("'"))) {
            expression = expression.substring(1, expression.length() - 1);
        }
        Matcher m = REFERENCE.matcher(expression);
        StringBuffer result = new StringBuffer();
        while (m.find()) {
            Object value = values.get(m.group(1));
            m.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        return m.appendTail(result).toString();
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find()) {
            attributes.put(m.group(1).toLowerCase(), m.group(2));
        }
        return attributes;
    }
}
