/*
 * Creates a folder on disk under the selected group's directory and adds that folder's path to the
 * Xcode project under the group and targets the user picks. Both isEnabled and doPerform resolve
 * the selected group and directory through getSelectedGroupAndDirectory. doPerform opens
 * MyRefDialog, whose doOKAction checks the name and the targets and then creates the directory
 * through CreateDirectoryOrPackageHandler. Only when the dialog returns data and holds a created
 * directory does doPerform register that directory's path with the group's manipulator.
 */
package com.jetbrains.cidr.actions;

import com.intellij.ide.actions.CreateDirectoryOrPackageHandler;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.InputValidatorEx;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.util.PathUtil;
import com.intellij.util.ui.FormBuilder;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXProjectFileManipulator;
import com.jetbrains.cidr.xcode.model.PBXTarget;

import java.awt.Dimension;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCNewFolderReferenceAction extends OCBaseAddAction {
  public OCNewFolderReferenceAction() {
    super(AppCodeBundle.messagePointer("action.folder.reference.text"),
          AppCodeBundle.messagePointer("action.create.new.folder.with.folder.reference.description"));
  }

  @Override
  public boolean isEnabled(@NotNull final PBXProjectFile projectFile, @NotNull AnActionEvent e) {
    DataContext dataContext = e.getDataContext();

    // The action is enabled only when a group and directory can be resolved, so the null check in
    // doPerform covers a selection that changed since the update.
    return super.isEnabled(projectFile, e)
           && getSelectedGroupAndDirectory(projectFile, dataContext) != null;
  }

  @Override
  protected void doPerform(@NotNull Project project, @NotNull final PBXProjectFile projectFile, DataContext dataContext) {
    final Pair<PBXGroup, PsiDirectory> selectedGroupAndDirectory = getSelectedGroupAndDirectory(projectFile, dataContext);
    if (selectedGroupAndDirectory == null) return;

    final PBXGroup initialGroup = selectedGroupAndDirectory.first;

    final MyRefDialog dialog = new MyRefDialog(project, projectFile, selectedGroupAndDirectory.second, initialGroup);
    // A null result means the dialog was cancelled, and nothing has been created on disk in that
    // case.
    final ChooseGroupAndTargetsDialog.ChooseGroupResult data = dialog.showAndGetData();
    if (data == null) return;

    // Null here means doOKAction never stored a created element, so there is nothing to register.
    final PsiFileSystemItem directory = dialog.getCreatedDirectory();
    if (directory == null) return;

    final PBXTarget[] targets = data.getChosenTargets();

    final PBXGroup group = data.getGroup();
    if (group == null) return;

    // The manipulator comes from the chosen group's own file, and doOKAction has already rejected
    // any target whose file differs from that one.
    final PBXProjectFileManipulator manipulator = group.getFile().getManipulator();
    // The project-model change runs inside a write command, since it edits the project file
    // outside the dialog.
    WriteCommandAction.writeCommandAction(project).run(() -> manipulator
      .addFile(directory.getVirtualFile().getPath(), targets, group, false, null, null, false));
  }

  private static class MyRefDialog extends ChooseGroupAndTargetsDialog {
    @NotNull
    private final Project myProject;
    @NotNull final JTextField myFolderNameField;
    private PsiFileSystemItem myCreatedDirectory;

    MyRefDialog(@NotNull Project project,
                @NotNull PBXProjectFile file,
                @NotNull PsiDirectory parentDir,
                @NotNull PBXGroup group) {
      super(file, AppCodeBundle.message("new.folder.reference"), parentDir, group, false, null);
      myProject = project;

      myFolderNameField = new JTextField();

      // init() comes after the text field is created because fillControls, which the base dialog
      // runs while it builds its panel, places that field in the form.
      init();
    }

    @Override
    protected void fillControls(FormBuilder formBuilder) {
      // The name field goes above the base dialog's group and target controls, with a separator
      // between them.
      formBuilder.addLabeledComponent(AppCodeBundle.message("folder.name"), myFolderNameField, 0);

      formBuilder.addSeparator();

      super.fillControls(formBuilder);

      JPanel panel = formBuilder.getPanel();
      Dimension size = panel.getPreferredSize();
      // The panel is widened by 50 pixels and kept at least 1.5 times as wide as it is tall; for a
      // preferred size of 300x400 this gives max(600, 350) = 600.
      size.width = Math.max(3 * size.height / 2, size.width + 50);
      panel.setPreferredSize(size);
    }

    @Override
    @Nullable
    public JComponent getPreferredFocusedComponent() {
      return myFolderNameField;
    }

    @Nullable
    protected ValidationInfo validateName(@NotNull InputValidatorEx validator, @NotNull @NlsSafe String folderName) {
      // The handler's own rules run first, and its error text is preferred over the generic
      // message whenever it supplies one.
      if (!validator.checkInput(folderName)) {
        final String text = validator.getErrorText(folderName);
        if (text != null) {
          return error(text);
        }

        return error(AppCodeBundle.message("dialog.message.folder.name.invalid"));
      }

      // This is a second check that rejects folder names the file system cannot hold, even if the
      // handler accepted them. Each nested folder name is checked on its own.
      for (String part : folderName.split("[\\\\/]")) {
        // Splitting on both slash and backslash matches the delimiters given to the handler, so
        // "a/b" is checked as "a" and then "b".
        if (!PathUtil.isValidFileName(part)) {
          return error(AppCodeBundle.message("dialog.message.folder.name.invalid"));
        }
      }

      return null;
    }

    @NotNull
    private ValidationInfo error(@NlsContexts.DialogMessage String text) {
      // The error is anchored to the name field so that the dialog shows it beside that field.
      return new ValidationInfo(text, myFolderNameField);
    }

    @Override
    protected void doOKAction() {
      // The trimmed name is used both for validation and for creating the folder.
      @NlsSafe String folderName = myFolderNameField.getText().trim();

      PBXGroup group = getSelectedGroup();
      if (group == null) {
        setErrorText(AppCodeBundle.message("group.is.not.selected"), myFolderNameField);
        return;
      }
      PsiDirectory parentPsi = group.getDirectoryPsiElement();
      // The handler is rooted at the selected group's directory and treats both slash and
      // backslash as separators, so a nested name describes nested folders.
      CreateDirectoryOrPackageHandler validator = new CreateDirectoryOrPackageHandler(myProject, parentPsi, true, "\\/", getRootPane());
      ValidationInfo error = validateName(validator, folderName);
      if (error != null) {
        myFolderNameField.requestFocusInWindow();
        setErrorText(error.message, myFolderNameField);
        return;
      }

      List<PBXTarget> targets = getSelectedTargets();
      for (PBXTarget target : targets) {
        // Every chosen target must belong to the same project file as the group, because doPerform
        // registers the folder through that group's file.
        if (target.getFile() != group.getFile()) {
          setErrorText(AppCodeBundle.message("some.targets.do.not.belong.to.the.group.s.project"), myFolderNameField);
          return;
        }
      }

      // canClose is the step that creates the directory, and it runs only after every other check
      // has passed, so a rejected dialog leaves nothing on disk; if it fails, the dialog stays
      // open.
      if (!validator.canClose(folderName)) {
        myFolderNameField.requestFocusInWindow();
        return;
      }

      // The element is stored before the dialog closes so that doPerform can read it through
      // getCreatedDirectory.
      myCreatedDirectory = validator.getCreatedElement();

      super.doOKAction();
    }

    @Nullable
    public PsiFileSystemItem getCreatedDirectory() {
      return myCreatedDirectory;
    }
  }
}
