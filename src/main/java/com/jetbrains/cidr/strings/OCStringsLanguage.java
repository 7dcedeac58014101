/*
 * Defines the strings language as one shared instance with the ID OCStringsFile, whose display
 * name comes from a bundle message.
 */
package com.jetbrains.cidr.strings;

import com.intellij.lang.Language;
import com.jetbrains.cidr.StringsBundle;

import org.jetbrains.annotations.NotNull;

public class OCStringsLanguage extends Language {

  private static final OCStringsLanguage ourInstance = new OCStringsLanguage();

  @NotNull
  public static OCStringsLanguage getInstance() {
    OCStringsLanguage language = ourInstance;
    return language;
  }

  /**
   * Protected, so outside this package only subclasses can create another instance.
   */
  protected OCStringsLanguage() {
    super("OCStringsFile");
  }

  @NotNull
  @Override
  public String getDisplayName() {
    final String message = StringsBundle.message("strings.file.display.name");
    return message;
  }
}
