// Stand-in for the host platform's PlainTextFileType: the file type of plain text files.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

public final class PlainTextFileType extends LanguageFileType {
  public static final PlainTextFileType INSTANCE = new PlainTextFileType();

  private PlainTextFileType() {
    super(PlainTextLanguage.INSTANCE);
  }

  @Override
  public @NotNull String getName() {
    return "PLAIN_TEXT";
  }

  @Override
  public @NotNull String getDescription() {
    return "Plain text";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return "txt";
  }

  @Override
  public javax.swing.Icon getIcon() {
    return null;
  }
}
