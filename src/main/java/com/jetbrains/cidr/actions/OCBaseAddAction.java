/*
 * Base for project-editing actions: actionPerformed resolves the project and the PBXProjectFile
 * from the event and calls the subclass's doPerform only when both are non-null.
 * getSelectedGroupAndDirectory is a static helper that picks the group and the directory where new
 * items should go, falling back step by step until it finds one.
 */
package com.jetbrains.cidr.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsActions;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.jetbrains.cidr.AppCodeDataKeys;
import com.jetbrains.cidr.xcode.model.PBXGroup;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OCBaseAddAction extends OCProjectAction {

  public OCBaseAddAction(@NotNull Supplier<@NlsActions.ActionText String> text,
                         @NotNull Supplier<@NlsActions.ActionDescription String> description) {
    super(text, description, null);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    final DataContext dataContext = e.getDataContext();
    final Project project = e.getProject();
    if (project == null) return;

    final PBXProjectFile projectFile = getProjectFile(e.getDataContext());
    if (projectFile == null) return;

    doPerform(project, projectFile, dataContext);
  }

  protected abstract void doPerform(@NotNull Project project, @NotNull PBXProjectFile projectFile, DataContext dataContext);

  /**
   * Uses the context group or else the project's main group, and returns null if neither exists.
   * For the directory it uses the selected element (itself if it is a directory, otherwise its
   * parent), then the group's file, then the project base dir. Selecting src/Foo.m, for example,
   * gives src. It also returns null when no PsiDirectory exists for the chosen directory.
   */
  @Nullable
  public static Pair<PBXGroup, PsiDirectory> getSelectedGroupAndDirectory(@NotNull PBXProjectFile projectFile, DataContext dataContext) {
    PBXGroup group = AppCodeDataKeys.CONTEXT_GROUP.getData(dataContext);

    if (group == null) {
      group = projectFile.getProjectObject().getMainGroup();
    }

    if (group == null) {
      return null;
    }

    VirtualFile directory = null;

    final PsiElement element = CommonDataKeys.PSI_ELEMENT.getData(dataContext);

    final VirtualFile selectedFile = AppCodeDataKeys.getFileFrom(element);
    if (selectedFile != null) {
      directory = selectedFile.isDirectory() ? selectedFile : selectedFile.getParent();
    }

    if (directory == null) {
      directory = group.findFile();
    }

    if (directory == null) {
      directory = projectFile.getBaseDir();
    }

    final PsiDirectory psiDirectory = PsiManager.getInstance(projectFile.getProject()).findDirectory(directory);
    if (psiDirectory == null) {
      return null;
    }

    return Pair.create(group, psiDirectory);
  }
}
