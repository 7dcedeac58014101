/*
 * Adds user-picked files and folders to an Xcode project model. The action opens a file chooser in
 * the selected group's directory, and addFiles splits the picks into files outside the project
 * base directory, which may be copied, and files inside it, which are added in place. A dialog
 * then asks for the destination group and targets, whether to copy outside files into the group's
 * folder, and whether folders become groups or folder references; the last two choices are
 * remembered per project. Inside one command, copies run first in a write action, then each file
 * is added through the project manipulator, or linked as a project when its folder holds a project
 * wrapper.
 */
package com.jetbrains.cidr.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.refactoring.copy.CopyFilesOrDirectoriesHandler;
import com.intellij.util.ui.FormBuilder;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.lang.quickfixes.OCRegisterHeaderPathFix;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache;
import com.jetbrains.cidr.xcode.frameworks.AppleFileType;
import com.jetbrains.cidr.xcode.frameworks.AppleFileTypeManager;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXProjectFileManipulator;
import com.jetbrains.cidr.xcode.model.PBXReference;
import com.jetbrains.cidr.xcode.model.PBXTarget;
import com.jetbrains.cidr.xcode.model.XCVersionGroup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCAddFilesToProjectAction extends OCBaseAddAction {
  /**
   * Per-project memory of the copy checkbox; only a stored FALSE turns it off, so null, meaning
   * never toggled, keeps the suggested default.
   */
  private static final Key<Boolean> COPY_FILES_KEY = Key.create("COPY_FILES_KEY");
  private static final Key<Boolean> CREATE_GROUPS_KEY = Key.create("CREATE_GROUPS_KEY");

  public OCAddFilesToProjectAction() {
    super(AppCodeBundle.messagePointer("action.files.text"),
          AppCodeBundle.messagePointer("action.add.files.to.xcode.project.description"));
  }

  @Override
  public boolean isEnabled(@NotNull PBXProjectFile projectFile, @NotNull AnActionEvent e) {
    // Also requires a selected group with a directory, which doPerform needs as the chooser's
    // start folder and the default destination.
    return super.isEnabled(projectFile, e) &&
           getSelectedGroupAndDirectory(projectFile, e.getDataContext()) != null;
  }

  @Override
  protected void doPerform(@NotNull final Project project,
                           @NotNull final PBXProjectFile projectFile,
                           DataContext dataContext) {
    final Pair<PBXGroup, PsiDirectory> selectedGroupAndDirectory = getSelectedGroupAndDirectory(projectFile, dataContext);
    if (selectedGroupAndDirectory == null) return;

    // Allows files and folders, several at once, but no jars or jar contents.
    final FileChooserDescriptor descriptor = new FileChooserDescriptor(true, true, false, false, false, true) {
      @Override
      public boolean isFileSelectable(VirtualFile file) {
        // Files that are excluded or already referenced by the project cannot be picked;
        // findReferences reads the project model, hence the read action.
        return super.isFileSelectable(file) &&
               !ProjectFileIndex.SERVICE.getInstance(project).isExcluded(file) &&
               ReadAction.compute(() -> projectFile.findReferences(file).isEmpty());
      }

      @Override
      public boolean isFileVisible(VirtualFile file, boolean showHiddenFiles) {
        return super.isFileVisible(file, showHiddenFiles) && !ProjectFileIndex.SERVICE.getInstance(project).isExcluded(file);
      }
    };

    FileChooser.chooseFiles(descriptor, project, selectedGroupAndDirectory.second.getVirtualFile(), (files) -> {
      addFiles(files, projectFile, selectedGroupAndDirectory.second, selectedGroupAndDirectory.first, project);
    });
  }

  public static void addFiles(final List<VirtualFile> virtualFiles,
                              @NotNull final PBXProjectFile projectFile,
                              @NotNull final PsiDirectory currentDirectory,
                              @Nullable final PBXGroup parentGroup,
                              final Project project) {
    // Leaves the initial targets to the dialog and always shows it.
    addFiles(virtualFiles, projectFile, currentDirectory, parentGroup, null, project, true);
  }

  /**
   * targets presets the dialog's initial targets; with confirmGroupAndTarget false the dialog is
   * never shown and its defaults are used as the answer.
   */
  public static void addFiles(final List<VirtualFile> virtualFiles,
                              @NotNull final PBXProjectFile projectFile,
                              @NotNull final PsiDirectory currentDirectory,
                              @Nullable final PBXGroup parentGroup,
                              @Nullable final List<String> targets,
                              final Project project,
                              boolean confirmGroupAndTarget) {

    final VirtualFile projectRoot = projectFile.getBaseDir();

    boolean nonProjectFiles = false;
    boolean copyByDefault = false;
    final List<VirtualFile> filesToAdd = new ArrayList<>();
    final List<VirtualFile> filesToCopy = new ArrayList<>();
    final List<VirtualFile> filesToMove = new ArrayList<>();

    for (VirtualFile file : virtualFiles) {
      // Files already in the project are skipped without notice.
      if (!projectFile.findReferences(file).isEmpty()) continue;

      AppleFileType type = AppleFileTypeManager.getInstance().findFileTypeByFilename(file.getName());
      // For a project wrapper the parent folder is taken instead; the child scan in the command
      // later finds the wrapper there and can link it as a project.
      if (type != null && type.isProjectWrapper()) {
        file = file.getParent();
      }

      if (!VfsUtilCore.isAncestor(projectRoot, file, false)) {
        nonProjectFiles = true;
        // Only the last outside file decides: picking a.m and then a library outside the root
        // gives false, while the reverse order gives true.
        copyByDefault = (type == null || !type.isLibrary());
        filesToCopy.add(file);
      }
      else {
        filesToMove.add(file);
      }
    }

    // The copy checkbox is enabled only when some file lies outside the root, and its label shows
    // how many.
    final MyDialog dialog = new MyDialog(projectFile, currentDirectory, parentGroup, nonProjectFiles, copyByDefault, filesToCopy.size()) {
      @Override
      protected Collection<String> getInitialTargets(PBXProjectFile projectFile) {
        return targets != null ? targets : super.getInitialTargets(projectFile);
      }
    };

    ChooseGroupAndTargetsDialog.ChooseGroupResult chosenResult;
    if (confirmGroupAndTarget) {
      chosenResult = dialog.showAndGetData();
    }
    else {
      // The dialog is only built, never shown or closed, so it must be disposed here.
      chosenResult = dialog.gatherData();
      Disposer.dispose(dialog.getDisposable());
    }

    // A null result means the dialog was cancelled.
    if (chosenResult == null) {
      return;
    }
    final PBXGroup group = chosenResult.getGroup();
    if (group == null) {
      return;
    }
    final PBXReference parentWithFile = group.findPhysicalParent();
    final VirtualFile groupFile = parentWithFile != null ? parentWithFile.findFile() : null;

    final boolean copyFiles = dialog.isCopyFiles();

    final boolean createGroups = dialog.isCreateGroups();

    // This check runs even when nothing needs copying, so a group without a resolvable folder
    // blocks every add.
    if (groupFile == null) {
      final String path = parentWithFile == null ? null : parentWithFile.resolvePath();
      Messages.showErrorDialog(
        AppCodeBundle.message("group.s.directory.not.found.0", path == null ? "" : ": " + path),
        AppCodeBundle.message("message.text.error"));
      return;
    }

    if (copyFiles) {
      // With several files, a one-slot array starting at -1 lets the handler keep the user's
      // answer for the rest; a single file passes null.
      final int[] choice = filesToCopy.size() > 1 ? new int[]{-1} : null;
      List<VirtualFile> chosenFiles = new ArrayList<>();
      for (VirtualFile fileToCopy : filesToCopy) {
        PsiFile existingFile = PsiManager.getInstance(project).findFile(fileToCopy);
        // A true result means the name clashes in the group folder and the user declined, so that
        // file is dropped.
        if (CopyFilesOrDirectoriesHandler.checkFileExist(PsiManager.getInstance(project).findDirectory(groupFile), choice,
                                                         existingFile, fileToCopy.getName(),
                                                         AppCodeBundle.message("add.files")
        )) continue;
        // A true result from checkFileExist means the file is not copied, so only files that
        // passed go into chosenFiles.
        chosenFiles.add(fileToCopy);
      }
      filesToCopy.retainAll(chosenFiles);
    }
    else {
      // Without copying, outside files are added from where they are.
      filesToAdd.addAll(filesToCopy);
    }


    // Runs everything as one named command.
    CommandProcessor.getInstance().executeCommand(project, () -> {
      // The lambda cannot assign a local, so this slot carries a copy failure out of the write
      // action.
      final IOException[] copyError = new IOException[1];
      // A false result stops the whole command: nothing is added to the project, not even
      // in-project files, though files copied before the failure remain in the folder.
      if (!WriteAction.compute(() -> {
      if (copyFiles) {
        for (VirtualFile file : filesToCopy) {
          try {
            // The copy replaces the original, so the project references the file in the group's
            // folder.
            file = VfsUtil.copy(file, file, groupFile);
          }
          catch (IOException e) {
            copyError[0] = e;
            return false;
          }

          if (file != null) {
            filesToAdd.add(file);
          }
          else {
            return false;
          }
        }
      }
        return true;
      })) {
        // A null copy result also aborts, but with no message.
        if (copyError[0] != null) {
          Messages.showErrorDialog(project, copyError[0].getMessage(), AppCodeBundle.message("message.text.error"));
        }
        return;
      }

      // In-project files come after the copied and in-place outside files.
      filesToAdd.addAll(filesToMove);

      final FileSymbolTablesCache tablesCache = FileSymbolTablesCache.getInstance(project);

      for (final VirtualFile fileToAdd : filesToAdd) {
        VirtualFile xcProjectFile = null;
        // Only direct children are checked, and the first project wrapper found is used.
        for (VirtualFile child : fileToAdd.getChildren()) {
          AppleFileType type = AppleFileTypeManager.getInstance().findFileTypeByFilename(child.getName());
          if (type != null && type.isProjectWrapper()) {
            xcProjectFile = child;
            break;
          }
        }

        // In folder-reference mode such a folder is added as an ordinary folder instead of being
        // linked.
        if (xcProjectFile != null && createGroups) {
          OCAddLinkedProjectAction.addLinkedProjects(Collections.singletonList(xcProjectFile), projectFile, project);
        }
        else {
          // Each top-level file is added in its own write action.
          WriteAction.run(
            () -> addFile(project, fileToAdd, group, chosenResult.getChosenTargets(), tablesCache, createGroups));
        }
      }
    }, AppCodeBundle.message("command.name.add.files.to.xcode.project"), null);
  }

  /**
   * Walks the file and all its descendants, adding each to the model so that nested folders become
   * nested groups when createGroups is set.
   */
  private static void addFile(@NotNull final Project project,
                              @NotNull final VirtualFile file,
                              @NotNull final PBXGroup parentGroup,
                              final PBXTarget @NotNull [] targets,
                              @NotNull final FileSymbolTablesCache tablesCache,
                              final boolean createGroups) {
    // One manipulator serves the whole walk; its held notifications are sent in the finally block.
    final PBXProjectFileManipulator manipulator = parentGroup.getFile().getManipulator(false);
    VirtualFileVisitor<PBXGroup> adder = new VirtualFileVisitor<PBXGroup>() {
      {
        // The top-level file gets parentGroup as its current value.
        setValueForChildren(parentGroup);
      }

      @Override
      public boolean visitFile(@NotNull VirtualFile childFile) {
        if (FileTypeManager.getInstance().isFileIgnored(childFile)) {
          // Returning false also skips the ignored folder's whole subtree.
          return false;
        }

        PBXGroup group = getCurrentValue();

        final PBXProjectFileManipulator.AddResult result = manipulator.addFile(childFile.getPath(), targets, group, createGroups);
        PBXReference reference = result.getReference();

        // Only a plain group becomes the parent for the children; any other result, an
        // XCVersionGroup included, leaves them in the current group.
        boolean isGroup = reference instanceof PBXGroup && !(reference instanceof XCVersionGroup);
        if (isGroup) {
          setValueForChildren((PBXGroup)reference);
        }

        if (!childFile.isDirectory()) {
          // Only files go into the symbol cache; libraries also get their location added to
          // LIBRARY_SEARCH_PATHS.
          tablesCache.addFileToCache(childFile);

          final AppleFileType type = result.getFileType();
          if (type != null && type.isLibrary()) {
            OCRegisterHeaderPathFix.registerSearchPath(project, "LIBRARY_SEARCH_PATHS", childFile);
          }
        }

        // When the manipulator has already handled the children, the visitor does not descend
        // again.
        return !result.areChildrenProcessed();
      }
    };
      try {
    VfsUtilCore.visitChildrenRecursively(file, adder);}
      finally {
        // Runs even when the walk throws, so notifications for files already added are still sent.
        manipulator.firePendingNotifications();
      }
  }

  /**
   * The group-and-targets dialog plus a copy checkbox and a pair of radio buttons for how folders
   * are added.
   */
  private static class MyDialog extends ChooseGroupAndTargetsDialog {

    private final JCheckBox myCopyFilesCB;
    private final JRadioButton myCreateGroupsRB;
    private final JRadioButton myCreateFolderReferencesRB;

    MyDialog(PBXProjectFile projectFile, PsiDirectory currentDirectory, PBXGroup parentGroup,
             boolean copyEnabled, boolean copySelected, int numOfFilesToCopy) {
      super(projectFile, AppCodeBundle.message("add.files"), currentDirectory, parentGroup, false, null);

      myCopyFilesCB = new JCheckBox(AppCodeBundle.message("copy.file.0.to.the.destination.group.s.folder", numOfFilesToCopy));
      // Checked only when the caller suggests copying and the user has not unticked the box before
      // in this project.
      myCopyFilesCB.setSelected(copySelected && getProject().getUserData(COPY_FILES_KEY) != Boolean.FALSE);
      // With no outside files copySelected is also false, so the disabled box reads as unchecked.
      myCopyFilesCB.setEnabled(copyEnabled);
      myCopyFilesCB.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          getProject().putUserData(COPY_FILES_KEY, myCopyFilesCB.isSelected());
        }
      });

      ButtonGroup group = new ButtonGroup();
      // Groups are the default unless a FALSE is stored.
      final boolean createGroups = getProject().getUserData(CREATE_GROUPS_KEY) != Boolean.FALSE;
      myCreateGroupsRB = new JRadioButton(AppCodeBundle.message("create.groups.for.folders"), createGroups);
      myCreateFolderReferencesRB = new JRadioButton(AppCodeBundle.message("create.folder.references.for.folders"), !createGroups);
      // The button group makes the pair exclusive, so a listener on one button sees both kinds of
      // change.
      group.add(myCreateGroupsRB);
      group.add(myCreateFolderReferencesRB);
      myCreateGroupsRB.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          getProject().putUserData(CREATE_GROUPS_KEY, myCreateGroupsRB.isSelected());
        }
      });

      // Called last because building the UI uses the controls created above.
      init();
    }

    @Override
    protected void fillControls(FormBuilder formBuilder) {
      super.fillControls(formBuilder);
      formBuilder.addSeparator();
      formBuilder.addLabeledComponent(AppCodeBundle.message("destination"), myCopyFilesCB, 0);
      formBuilder.addLabeledComponent(AppCodeBundle.message("folders"), myCreateGroupsRB);
      // The empty label places the second radio button under the first.
      formBuilder.addLabeledComponent("", myCreateFolderReferencesRB);
    }

    public boolean isCopyFiles() {
      return myCopyFilesCB.isSelected();
    }

    public boolean isCreateGroups() {
      return myCreateGroupsRB.isSelected();
    }
  }
}
