package coldfusion.tagext.html.form;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * The cfinput attributes for the JSP host: validate and maxLength are set as text, though FormField reads
 * them back as a list and an object.
 */
public class InputTagDataBeanInfo extends SimpleBeanInfo {

    private static final String[] ATTRIBUTES = {"name", "type", "value", "required", "message", "validate",
            "validateAt", "onValidate", "onError", "pattern", "range", "maxLength", "mask"};

    public PropertyDescriptor[] getPropertyDescriptors() {
        PropertyDescriptor[] descriptors = new PropertyDescriptor[ATTRIBUTES.length];
        try {
            for (int i = 0; i < ATTRIBUTES.length; i++) {
                String a = ATTRIBUTES[i];
                descriptors[i] = new PropertyDescriptor(a, InputTagData.class, null,
                        "set" + Character.toUpperCase(a.charAt(0)) + a.substring(1));
            }
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
        return descriptors;
    }
}
