// Stand-in for the host platform's FileTemplateDescriptor: a file template's file name and icon.
package com.intellij.ide.fileTemplates;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public class FileTemplateDescriptor {
  private final String fileName;
  private final Icon icon;

  public FileTemplateDescriptor(@NotNull String fileName) {
    // The icon stays null in this stub; the platform takes the icon of the name's file type.
    this(fileName, null);
  }

  public FileTemplateDescriptor(@NotNull String fileName, @Nullable Icon icon) {
    this.fileName = fileName;
    this.icon = icon;
  }

  public @NotNull String getFileName() {
    return fileName;
  }

  public @Nullable Icon getIcon() {
    return icon;
  }

  public @NotNull String getDisplayName() {
    return fileName;
  }
}
