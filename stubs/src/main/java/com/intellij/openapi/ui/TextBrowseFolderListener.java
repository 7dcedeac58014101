// Stand-in for the host platform's TextBrowseFolderListener: lets the browse button of a text field pick a file.
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextBrowseFolderListener {
  private final FileChooserDescriptor descriptor;

  public TextBrowseFolderListener(@NotNull FileChooserDescriptor descriptor) {
    this.descriptor = descriptor;
  }

  public TextBrowseFolderListener(@NotNull FileChooserDescriptor descriptor, @Nullable com.intellij.openapi.project.Project project) {
    this(descriptor);
  }

  /** The text the field gets for the chosen file: its path. */
  protected @NotNull String chosenFileToResultingText(@NotNull VirtualFile chosenFile) {
    return chosenFile.getPath();
  }

  public @NotNull FileChooserDescriptor getFileChooserDescriptor() {
    return descriptor;
  }

  /** The file the chooser opens at. */
  protected @Nullable VirtualFile getInitialFile() {
    return null;
  }
}
