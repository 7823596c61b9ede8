package coldfusion.tagext.io.cache;

import coldfusion.runtime.ApplicationException;

/**
 * Base of the errors of caching and of the central configuration.
 */
public class CacheException extends ApplicationException {
}
