/*
 * Describes files with the strings extension as a file type of the strings language, named
 * Strings, shown with the properties icon, and described by a bundle message.
 */
package com.jetbrains.cidr.strings;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.util.NlsContexts;
import com.jetbrains.cidr.StringsBundle;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCStringsFileType extends LanguageFileType{

  /**
   * Single shared instance; the private constructor keeps it the only one.
   */
  public static final OCStringsFileType INSTANCE = new OCStringsFileType();

  private OCStringsFileType() {
    super(OCStringsLanguage.getInstance(), false);
  }

  @NotNull
  @Override
  public String getName() {
    return "Strings";
  }

  @NotNull
  @Override
  public @NlsContexts.Label String getDescription() {
    final @NlsContexts.Label String message = StringsBundle.message("strings.file.description");
    return message;
  }

  @NotNull
  @Override
  public String getDefaultExtension() {
    return "strings";
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return AllIcons.FileTypes.Properties;
  }
}
