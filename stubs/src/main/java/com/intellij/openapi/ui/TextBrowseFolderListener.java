// Stand-in for the host platform's TextBrowseFolderListener: lets the browse button of a text field pick a file, opening the
// file chooser at the initial file and putting the text for the chosen file into the field.
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextBrowseFolderListener implements java.awt.event.ActionListener {
  private final FileChooserDescriptor descriptor;
  private final @Nullable com.intellij.openapi.project.Project project;
  /** The field whose button the listener was added to. */
  @Nullable TextFieldWithBrowseButton field;

  public TextBrowseFolderListener(@NotNull FileChooserDescriptor descriptor) {
    this(descriptor, null);
  }

  public TextBrowseFolderListener(@NotNull FileChooserDescriptor descriptor, @Nullable com.intellij.openapi.project.Project project) {
    this.descriptor = descriptor;
    this.project = project;
  }

  @Override
  public void actionPerformed(java.awt.event.ActionEvent e) {
    VirtualFile chosen = com.intellij.openapi.fileChooser.FileChooser.chooseFile(descriptor, project, getInitialFile());
    if (chosen != null && field != null) field.setText(chosenFileToResultingText(chosen));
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
