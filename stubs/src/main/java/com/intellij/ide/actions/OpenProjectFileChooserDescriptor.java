// Stand-in for the host platform's OpenProjectFileChooserDescriptor: a file chooser for projects to open, folders included.
package com.intellij.ide.actions;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;

public class OpenProjectFileChooserDescriptor extends FileChooserDescriptor {
  public OpenProjectFileChooserDescriptor(boolean chooseFiles, boolean chooseMultiple) {
    super(chooseFiles, true, chooseFiles, chooseFiles, false, chooseMultiple);
  }
}
