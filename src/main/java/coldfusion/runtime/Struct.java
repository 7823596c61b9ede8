package coldfusion.runtime;

import coldfusion.util.CaseInsensitiveMap;

import java.util.Collections;
import java.util.Enumeration;

/**
 * A CFML structure: a map whose keys are matched without regard to case.
 */
public class Struct extends CaseInsensitiveMap {

    public Enumeration<String> keys() {
        return Collections.enumeration(keySet());
    }
}
