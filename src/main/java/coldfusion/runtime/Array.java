package coldfusion.runtime;

import java.util.ArrayList;

/**
 * A CFML array.
 */
public class Array extends ArrayList<Object> {
}
