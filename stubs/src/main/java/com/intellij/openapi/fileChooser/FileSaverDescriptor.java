// Stand-in for the host platform's FileSaverDescriptor: title and description of a save-file dialog.
package com.intellij.openapi.fileChooser;

import org.jetbrains.annotations.NotNull;

public class FileSaverDescriptor extends FileChooserDescriptor {
  public FileSaverDescriptor(@NotNull String title, @NotNull String description) {
    super(true, false, false, false, false, false);
    setTitle(title);
    setDescription(description);
  }
}
