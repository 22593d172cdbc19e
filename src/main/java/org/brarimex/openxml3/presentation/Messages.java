package org.brarimex.openxml3.presentation;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Externalized messages, read from messages.properties beside this class.
 */
public class Messages {

    private static final String BUNDLE_NAME = "org.brarimex.openxml3.presentation.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * A key missing from the bundle comes back as !key!.
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
