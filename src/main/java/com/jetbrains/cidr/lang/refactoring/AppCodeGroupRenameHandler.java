/*
 * Renames an Xcode project group from the IDE's rename action. A variant group is renamed by
 * renaming its first child through the standard element rename. The main group, and a group
 * directly under it that is named like a target, are refused with an error dialog. Otherwise a new
 * name is asked for. The project model is then updated, and for a physical group the directory on
 * disk is renamed too. All of this runs in one write command.
 */
package com.jetbrains.cidr.lang.refactoring;

import com.intellij.ide.TitledHandler;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.command.undo.DocumentReference;
import com.intellij.openapi.command.undo.DocumentReferenceManager;
import com.intellij.openapi.command.undo.UndoManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.refactoring.rename.PsiElementRenameHandler;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.actions.OCNewGroupAction;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXReference;
import com.jetbrains.cidr.xcode.model.PBXVariantGroup;
import com.jetbrains.cidr.xcode.model.PbxGroupPsiElement;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class AppCodeGroupRenameHandler extends PsiElementRenameHandler implements TitledHandler {
  private static final Logger LOG = Logger.getInstance(AppCodeGroupRenameHandler.class);

  @Override
  public String getActionTitle() {
    return AppCodeBundle.message("refactoring.renameGroup.action.name");
  }

  @Override
  public boolean isAvailableOnDataContext(final @NotNull DataContext dataContext) {
    // Only group elements qualify, so ordinary files and directories keep their default rename
    // handlers.
    return super.isAvailableOnDataContext(dataContext) && CommonDataKeys.PSI_ELEMENT.getData(dataContext) instanceof PbxGroupPsiElement;
  }

  @Override
  public void invoke(final @NotNull Project project, final Editor editor, final PsiFile file, final @NotNull DataContext dataContext) {
    renameGroup(dataContext, project);
  }

  @Override
  public void invoke(final @NotNull Project project, final PsiElement @NotNull [] elements, final DataContext dataContext) {
    renameGroup(dataContext, project);
  }

  private void renameGroup(final DataContext dataContext, Project project) {
    final PsiElement psi = CommonDataKeys.PSI_ELEMENT.getData(dataContext);
    if (!(psi instanceof PbxGroupPsiElement)) {
      return;
    }

    final PBXGroup group = ((PbxGroupPsiElement)psi).getGroup();

    if (group instanceof PBXVariantGroup) {
      // An empty variant group, or a child without PSI, ends the rename silently.
      final PBXReference child = ContainerUtil.getFirstItem(group.getChildren());
      if (child == null) {
        return;
      }
      final PsiFileSystemItem childPsi = child.findPsiElement();
      if (childPsi == null) {
        return;
      }
      super.invoke(project, new PsiElement[]{childPsi}, dataContext);
      return;
    }

    if (group.isMainGroup()) {
      Messages.showErrorDialog(
        AppCodeBundle.message("refactoring.renameGroup.cannot.rename.project.group"),
        AppCodeBundle.message("refactoring.cannotRename")
      );
      return;
    }

    final PBXGroup parent = group.getParent();
    if (parent == null) {
      return;
    }
    // A top-level group with a target's name is taken as that target's group and may not be
    // renamed.
    if (parent.isMainGroup() && group.getFile().findTarget(group.getDisplayName(), null) != null) {
      Messages.showErrorDialog(
        AppCodeBundle.message("refactoring.renameGroup.cannot.rename.target.group"),
        AppCodeBundle.message("refactoring.cannotRename")
      );
      return;
    }

    // A null pair means the name dialog was cancelled.
    final Pair<String, Boolean> pair = OCNewGroupAction.getNewGroupName(false, true, parent, group.getDisplayName());
    if (pair == null) {
      return;
    }

    final String newName = pair.getFirst();
    // Only physical groups rename a directory. Others keep the old path, so the rename changes
    // just the model.
    final boolean renameDir = group.isPhysical();
    final VirtualFile groupFile = group.findFile();
    if (groupFile == null) {
      return;
    }

    try {
      WriteCommandAction.writeCommandAction(project).withName(AppCodeBundle.message("refactoring.renameGroup.action.name"))
        .run(() -> {
          VirtualFile projectFile = group.getFile().getPBXProjFile();
          DocumentReference ref = DocumentReferenceManager.getInstance().create(projectFile);
          // Undo for the project file document is marked as unavailable, because the following
          // change to the project model cannot be reverted through undo.
          UndoManager.getInstance(project).nonundoableActionPerformed(ref, true);

          final String oldPath = groupFile.getPath();
          final String newPath;
          if (renameDir) {
            // Example: group directory /p/Src renamed to Lib gives the new path /p/Lib.
            newPath = new File(groupFile.getParent().getPath(), newName).getPath();
          }
          else {
            newPath = oldPath;
          }
          // The model is updated with the old and new paths before the directory is renamed.
          group.getFile().getManipulator().rename(group, oldPath, newPath, newName);
          if (renameDir) {
            groupFile.rename(dataContext, newName);
          }
        });
    } catch (IOException e) {
      // A failed directory rename is only logged. The model change made before it inside the
      // command is not rolled back here.
      LOG.error(e);
    }
  }
}
