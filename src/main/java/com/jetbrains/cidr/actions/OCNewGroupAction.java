/*
 * Creates a new Xcode group under a selected group, optionally backed by a new folder on disk, and
 * can move a list of existing references into it. doPerform calls createNewGroup with no children,
 * while subclasses pass their own references. createNewGroup asks for a name through
 * getNewGroupName, then in one command it adds the group, deep-copies the child references into it
 * and, when a folder was made, moves the physical files there with a move refactoring. The static
 * ourShowFunction, when set, replaces the name dialogs and is cleared when the Disposable passed
 * with it is disposed.
 */
package com.jetbrains.cidr.actions;

import com.intellij.ide.IdeBundle;
import com.intellij.ide.IdeView;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.undo.DocumentReference;
import com.intellij.openapi.command.undo.DocumentReferenceManager;
import com.intellij.openapi.command.undo.UndoManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsActions;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.refactoring.RefactoringSettings;
import com.intellij.refactoring.move.MoveCallback;
import com.intellij.refactoring.move.moveFilesOrDirectories.MoveFilesOrDirectoriesProcessor;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.lang.refactoring.move.OCCopyMoveProcessor;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;
import com.jetbrains.cidr.xcode.model.PBXProjectFileManipulator;
import com.jetbrains.cidr.xcode.model.PBXReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCNewGroupAction extends OCBaseAddAction {
  /**
   * This is static and so shared by every instance; while it is non-null, getNewGroupName returns
   * its value without showing any dialog.
   */
  private static Supplier<Pair<String, Boolean>> ourShowFunction;

  public static void setShowFunctionInTests(Supplier<Pair<String, Boolean>> initialTargetsToResultTest, @NotNull Disposable disposable) {
    ourShowFunction = initialTargetsToResultTest;
    // Disposing the given Disposable clears the hook, so a value set by one user does not stay in
    // place for later ones.
    Disposer.register(disposable, new Disposable() {
      @Override
      public void dispose() {
        ourShowFunction = null;
      }
    });
  }

  public OCNewGroupAction() {
    super(AppCodeBundle.messagePointer("action.group.text"),
          AppCodeBundle.messagePointer("action.create.new.group.description"));
  }

  protected OCNewGroupAction(Supplier<@NlsActions.ActionText String> text,
                          Supplier<@NlsActions.ActionDescription String> description) {
    super(text, description);
  }

  @Override
  public boolean isEnabled(@NotNull final PBXProjectFile projectFile, @NotNull AnActionEvent e) {
    DataContext dataContext = e.getDataContext();

    // An IDE view is also required, because createNewGroup selects the new group in it and returns
    // early without one.
    return super.isEnabled(projectFile, e)
           && LangDataKeys.IDE_VIEW.getData(dataContext) != null
           && getSelectedGroupAndDirectory(projectFile, dataContext) != null;
  }

  @Override
  protected void doPerform(@NotNull Project project, @NotNull final PBXProjectFile projectFile, DataContext dataContext) {
    final Pair<PBXGroup, PsiDirectory> selectedGroupAndDirectory = getSelectedGroupAndDirectory(projectFile, dataContext);
    if (selectedGroupAndDirectory == null) return;

    final PBXGroup initialGroup = selectedGroupAndDirectory.first;
    // With an empty child list the folder option stays available, and the copy and move steps have
    // nothing to process.
    createNewGroup(initialGroup, Collections.emptyList(), dataContext);
  }

  protected static void createNewGroup(
    final PBXGroup initialGroup,
    final List<PBXReference> children,
    final DataContext dataContext) {
    if (initialGroup == null) return;
    final IdeView view = LangDataKeys.IDE_VIEW.getData(dataContext);
    if (view == null) return;

    // The folder option is offered only if every child has a single-component path; for example,
    // paths "a.m" and "b.m" keep it, while "src/a.m" or a null path turns it off.
    boolean createFolder = true;
    for (PBXReference child : children) {
      String path = child.getPath();
      if (path == null || path.contains("/")) {
        createFolder = false;
      }
    }

    // A null pair means the user cancelled the name dialog.
    Pair<String, Boolean> pair = getNewGroupName(createFolder, false, initialGroup, null);
    if (pair == null) return;

    final String newGroupNameFinal = pair.getFirst();
    final boolean createFolderFinal = pair.getSecond();

    final Project project = initialGroup.getFile().getProject();
    CommandProcessor.getInstance().executeCommand(project, () -> {
      final VirtualFile projectFile = initialGroup.getFile().getPBXProjFile();
      final PBXProjectFileManipulator manipulator = initialGroup.getFile().getManipulator();
      // The duplicate check after addGroup compares the returned group against this list of the
      // parent's children read beforehand.
      final List<PBXReference> currentParentChildren = initialGroup.getChildren(); // For creating no duplicates of groups

      final DocumentReference ref = DocumentReferenceManager.getInstance().create(projectFile);
      // The project file is marked as changed by a non-undoable action, both here and again after
      // the move completes.
      UndoManager.getInstance(project).nonundoableActionPerformed(ref, true);

      // One-element arrays let the write-action lambda set values that the code after it reads.
      final String[] name = {newGroupNameFinal};
      final String[] path = {null};
      final PBXGroup[] group = new PBXGroup[1];
      final VirtualFile[] newDirectory = {null};
      final PBXProjectFileManipulator.ReferencePathProvider[] copyPathProvider = {PBXProjectFileManipulator.ReferencePathProvider.id()};
      WriteAction.run(() -> {
        if (createFolderFinal) {
          try {
            VirtualFile parentGroupFile = initialGroup.findFile();
            if (parentGroupFile != null) {
              // The folder is created inside the parent group's directory; if the parent has no
              // file or an IOException occurs, name stays set and path stays null, so a plain
              // group without a folder is added.
              newDirectory[0] = VfsUtil.createDirectoryIfMissing(parentGroupFile, newGroupNameFinal);
              // A folder-backed group is added with no name and with its path set to the folder
              // name.
              name[0] = null;
              path[0] = newGroupNameFinal;
              // This provider rewrites references from the parent directory to the new one, and it
              // is later given only to children that are actually moved.
              copyPathProvider[0] = PBXProjectFileManipulator.ReferencePathProvider.forCopying(parentGroupFile.getPath(), newDirectory[0].getPath());
            }
          }
          catch (IOException ignore) {
          }
        }
        group[0] = manipulator.addGroup("<group>", name[0], path[0], initialGroup);
      });

      // If addGroup returned a group that was already a child, an error is shown and the command
      // stops before any children are copied.
      if (currentParentChildren.contains(group[0])) {
        Messages
          .showErrorDialog(project, AppCodeBundle.message("group.already.exists"), AppCodeBundle.message("message.text.error"));
        return;
      }

      // A group with no physical parent still gets selected in the view, but it receives no
      // children.
      PBXReference fileParent = group[0].findPhysicalParent();

      view.selectElement(group[0].getGroupPsiElement());

      final PsiDirectory groupDirectoryElement = group[0].getDirectoryPsiElement();

      if (fileParent == null) return;

      List<PsiElement> elementsToMove = new ArrayList<>();
      List<PBXProjectFileManipulator.CopyInfo> refCopyInfos = new ArrayList<>();
      PBXProjectFileManipulator.ReferenceTargetProvider targetProvider = PBXProjectFileManipulator.ReferenceTargetProvider.id();
      for (PBXReference kid : children) {
        // A child that is the initial group or one of its ancestors aborts the whole command
        // before any reference is copied or any file is moved.
        if (initialGroup.isDescendantOf(kid)) {
          Messages.showErrorDialog(project, AppCodeBundle.message("trying.to.move.item.to.one.of.its.children.or.itself"),
                                   AppCodeBundle.message("message.text.error"));
          return;
        }

        PBXProjectFileManipulator.ReferencePathProvider pathProvider = PBXProjectFileManipulator.ReferencePathProvider.id();
        // Only physical children with a found PSI element, and only when the folder really exists,
        // are moved on disk and given the copying path provider; all others keep the identity
        // provider.
        if (createFolderFinal && kid.isPhysical() && newDirectory[0] != null) {
          PsiFileSystemItem element = kid.findPsiElement();
          if (element != null) {
            // Each element is checked before anything moves, and the first error stops the
            // command.
            String error = OCCopyMoveProcessor.checkOperationIsValid(element, groupDirectoryElement, element.getName(), false, false);
            if (error != null) {
              Messages.showErrorDialog(project, error, AppCodeBundle.message("message.text.error"));
              return;
            }
            elementsToMove.add(element);
            pathProvider = copyPathProvider[0];
          }
        }
        refCopyInfos.add(new PBXProjectFileManipulator.CopyInfo(kid, pathProvider, targetProvider));
      }

      // The references are copied under the new group before the files move, and the copies carry
      // the new paths for moved children.
      WriteAction.run(() -> manipulator.deepCopyReferences(refCopyInfos, group[0], true));

      if (!elementsToMove.isEmpty()) {
        // Pending dumb-mode tasks are finished first so that the move refactoring runs with
        // indexes up to date.
        DumbService.getInstance(project).completeJustSubmittedTasks();
        new MoveFilesOrDirectoriesProcessor(project, elementsToMove.toArray(PsiElement.EMPTY_ARRAY), groupDirectoryElement,
                                            RefactoringSettings.getInstance().MOVE_SEARCH_FOR_REFERENCES_FOR_FILE, false, false,
                                            new MoveCallback() {
                                              @Override
                                              public void refactoringCompleted() {
                                                DocumentReference ref = DocumentReferenceManager.getInstance().create(projectFile);
                                                UndoManager.getInstance(project).nonundoableActionPerformed(ref, true);
                                              }
                                            }, null).run();
      }
    }, AppCodeBundle.message("create.group"), null);
  }

  /**
   * @return null if we should break group creation process
   */
  @Nullable
  public static Pair<String, Boolean> getNewGroupName(final boolean askToCreateFolder,
                                                      final boolean isRename,
                                                      final PBXGroup initialGroup,
                                                      @Nullable @NlsSafe final String oldName) {
    // The test hook bypasses both dialogs and every check below, including the empty and duplicate
    // name checks.
    if (ourShowFunction != null) {
      return ourShowFunction.get();
    }
    // The label lets the duplicate check inside the inner loop restart the whole prompt.
    askName:
    while (true) {
      final String newGroupName;
      boolean createFolder = false;
      if (!isRename) {
        VirtualFile parentGroupFile = initialGroup.findFile();
        // The checkbox is shown and pre-checked only when a folder was requested and the parent
        // group resolves to a file.
        boolean hasParentFolder = askToCreateFolder && parentGroupFile != null;
        Pair<String, Boolean> newGroup = Messages.showInputDialogWithCheckBox(AppCodeBundle.message("enter.group.name"),
                                                                              AppCodeBundle.message("new.group"),
                                                                              AppCodeBundle.message("create.folder"), hasParentFolder,
                                                                              hasParentFolder, Messages.getQuestionIcon(),
                                                                              oldName, null);
        newGroupName = newGroup.first;
        // createFolder needs both the offer and the ticked box, and in rename mode it always stays
        // false.
        createFolder = hasParentFolder && newGroup.second;
      }
      else {
        newGroupName = Messages.showInputDialog(AppCodeBundle.message("rename.group.0.to", oldName),
                                                AppCodeBundle.message("refactoring.renameGroup.action.name"),
                                                Messages.getQuestionIcon(), oldName, null);
      }

      // A null name means the dialog was cancelled, and it ends the whole process.
      if (newGroupName == null) return null;
      final String newGroupNameFinal = newGroupName.trim();
      // A name that is blank after trimming shows an error and asks again.
      if (newGroupNameFinal.isEmpty()) {
        Messages.showErrorDialog(initialGroup.getFile().getProject(), IdeBundle.message("error.name.should.be.specified"),
                                 AppCodeBundle.message("message.text.error"));
        continue;
      }

      for (PBXReference child : initialGroup.getChildren()) {
        // The trimmed name is compared with each child of initialGroup; for example, entering "
        // Views " next to an existing "Views" shows an error and asks again.
        if (newGroupNameFinal.equals(child.getName())) {
          Messages.showErrorDialog(initialGroup.getFile().getProject(),
                                   AppCodeBundle.message("group.with.the.name.0.already.exists", newGroupNameFinal),
                                   AppCodeBundle.message("message.text.error"));
          continue askName;
        }
      }
      return Pair.create(newGroupNameFinal, createFolder);
    }
  }
}
