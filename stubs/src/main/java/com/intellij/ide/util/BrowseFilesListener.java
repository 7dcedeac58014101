// Stand-in for the host platform's BrowseFilesListener: the browse button's listener that opens a file chooser for a text field and puts the chosen file's path into it.
package com.intellij.ide.util;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JTextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class BrowseFilesListener implements ActionListener {
  private final JTextField myTextField;
  private final String myTitle;
  private final String myDescription;
  private final FileChooserDescriptor myChooserDescriptor;

  public BrowseFilesListener(@NotNull JTextField textField, @Nullable String title, @Nullable String description,
                             @NotNull FileChooserDescriptor chooserDescriptor) {
    myTextField = textField;
    myTitle = title;
    myDescription = description;
    myChooserDescriptor = chooserDescriptor;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The stored title and description are not passed to the chooser here, while the platform
    // listener shows them in the file chooser.
    com.intellij.openapi.vfs.VirtualFile chosen = com.intellij.openapi.fileChooser.FileChooser.chooseFile(myChooserDescriptor, null,
      com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(myTextField.getText()));
    if (chosen != null) myTextField.setText(chosen.getPath());
  }

  public BrowseFilesListener(@NotNull JTextField textField, @NotNull FileChooserDescriptor chooserDescriptor) {
    this(textField, chooserDescriptor.getTitle(), null, chooserDescriptor);
  }
}
