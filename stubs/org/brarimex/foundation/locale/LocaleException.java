/*
 * Stand-in for the locale error of the foundation library, which no registry serves. Unchecked,
 * as its callers declare nothing.
 */
package org.brarimex.foundation.locale;

public class LocaleException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LocaleException(String message) {
        super(message);
    }
}
