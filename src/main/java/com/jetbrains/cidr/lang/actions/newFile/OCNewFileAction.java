package com.jetbrains.cidr.lang.actions.newFile;

import com.intellij.icons.AllIcons;
import com.jetbrains.cidr.lang.OCBundle;

import org.jetbrains.annotations.NotNull;

/**
 * New File: one file of the typed name, with its extension, created empty and registered in the
 * project model that holds the directory.
 */
public class OCNewFileAction extends OCNewFileActionBase<OCNewFileActionBase.CreateFileDialogBase> {
  public OCNewFileAction() {
    super(null, OCBundle.message("new.file.action.text"), OCBundle.message("new.file.action.description"), AllIcons.FileTypes.Text);
  }

  @NotNull
  @Override
  protected NewFileNames getNewFileNames(String selectedName) {
    return new NewFileNames(selectedName, null);
  }

  @NotNull
  @Override
  protected CreateFileDialogBase createDialog(@NotNull String defaultName) {
    return new CreateFileDialogBase(this, OCBundle.message("new.file.dialog.title"), defaultName);
  }
}
