package com.jetbrains.sourceglider.ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the source glider utilities, looked up by key in the SourceGliderMessages bundle; a
 * missing key comes back as !key!.
 */
public final class Messages {
  private static final String BUNDLE_NAME = "messages.SourceGliderMessages";

  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

  private Messages() {
  }

  public static String getString(String key) {
    try {
      return RESOURCE_BUNDLE.getString(key);
    }
    catch (MissingResourceException e) {
      return '!' + key + '!';
    }
  }
}
