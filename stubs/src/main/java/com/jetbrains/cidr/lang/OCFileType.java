// Stand-in for the C/C++ language engine's OCFileType: the file type of C, C++ and Objective-C sources.
package com.jetbrains.cidr.lang;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.LanguageFileType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public final class OCFileType extends LanguageFileType {
  public static final OCFileType INSTANCE = new OCFileType();

  private OCFileType() {
    super(new Language("ObjectiveC") { });
  }

  @Override
  public @NotNull String getName() {
    return "ObjectiveC";
  }

  @Override
  public @NotNull String getDescription() {
    return "C/C++/Objective-C";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return "cpp";
  }

  @Override
  public @Nullable Icon getIcon() {
    return null;
  }
}
