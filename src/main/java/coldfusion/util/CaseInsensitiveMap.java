package coldfusion.util;

import java.util.TreeMap;

/**
 * A map whose String keys are matched without regard to case; a key keeps the case it was first put with.
 */
public class CaseInsensitiveMap extends TreeMap<String, Object> {

    public CaseInsensitiveMap() {
        super(String.CASE_INSENSITIVE_ORDER);
    }
}
