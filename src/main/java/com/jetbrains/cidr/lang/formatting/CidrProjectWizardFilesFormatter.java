package com.jetbrains.cidr.lang.formatting;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.jetbrains.cidr.lang.OCFileTypeHelpers;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reformats the files a new-project wizard has written: by default each file (not directories) with
 * the project's code style.
 */
public class CidrProjectWizardFilesFormatter {
  public void reformatProjectFiles(@NotNull List<? extends VirtualFile> files, @NotNull Project project) {
    PsiManager psiManager = PsiManager.getInstance(project);
    for (VirtualFile file : files) {
      PsiFile psiFile = file.isDirectory() ? null : psiManager.findFile(file);
      if (psiFile != null) {
        CodeStyleManager.getInstance(project).reformat(psiFile);
      }
    }
  }

  /** A C or C++ source or header, by its name. */
  protected boolean isSourceFile(@NotNull VirtualFile file) {
    return !file.isDirectory() && (OCFileTypeHelpers.isSourceFile(file.getName()) || OCFileTypeHelpers.isHeaderFile(file.getName()));
  }
}
