// Stand-in for the copyright plugin's UpdatePsiFileCopyright: finds the comments at the top of a file that may hold
// the copyright notice (the notice itself is never written here).
package com.maddyhome.idea.copyright.psi;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.maddyhome.idea.copyright.CopyrightProfile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public abstract class UpdatePsiFileCopyright {
  private final Project myProject;
  private final Module myModule;
  private final VirtualFile myRoot;
  private final CopyrightProfile myOptions;
  private final PsiFile myFile;
  private final List<PsiComment> myComments = new ArrayList<>();

  protected UpdatePsiFileCopyright(@NotNull Project project, @NotNull Module module, @NotNull VirtualFile root, @NotNull CopyrightProfile options) {
    myProject = project;
    myModule = module;
    myRoot = root;
    myOptions = options;
    myFile = PsiManager.getInstance(project).findFile(root);
  }

  /** Whether this updater handles the file. */
  protected abstract boolean accept();

  /** Looks for the comments that may hold the notice. */
  protected abstract void scanFile();

  /** Called by the plug-in before the notice is written: scans the file when this updater takes it. */
  public void prepare() {
    if (accept()) scanFile();
  }

  protected PsiFile getFile() {
    return myFile;
  }

  protected @NotNull Project getProject() {
    return myProject;
  }

  protected @NotNull CopyrightProfile getOptions() {
    return myOptions;
  }

  /** The comments found so far. */
  public @NotNull List<PsiComment> getComments() {
    return myComments;
  }

  protected @Nullable PsiElement getPreviousSibling(@Nullable PsiElement element) {
    return element == null ? null : element.getPrevSibling();
  }

  protected @Nullable PsiElement getNextSibling(@Nullable PsiElement element) {
    return element == null ? null : element.getNextSibling();
  }

  /** Collects the comments from first up to (not including) last; all the rest when last is null. */
  protected void checkComments(@Nullable PsiElement first, @Nullable PsiElement last, boolean commentHere) {
    for (PsiElement element = first; element != null && element != last; element = getNextSibling(element)) {
      if (element instanceof PsiComment comment) {
        myComments.add(comment);
      }
    }
  }
}
