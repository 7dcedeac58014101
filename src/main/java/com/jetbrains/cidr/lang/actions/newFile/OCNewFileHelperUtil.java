package com.jetbrains.cidr.lang.actions.newFile;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.util.Function;

import java.util.Properties;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * What the new-file helpers of the project models share: the template properties every model
 * fills and the walk over the created files.
 */
public final class OCNewFileHelperUtil {
  @NonNls public static final String PROJECT_NAME_PROPERTY = "PROJECT_NAME";

  private OCNewFileHelperUtil() {
  }

  public static void fillCommonTemplateProperties(@NotNull Properties properties, @NotNull String projectName) {
    properties.setProperty(PROJECT_NAME_PROPERTY, projectName);
  }

  /**
   * Hands each created file to the handler: the file of its PSI, else the file of that name in the
   * directory; names that made no file are skipped.
   */
  public static void addCreatedFiles(@NotNull PsiDirectory directory,
                                     String @NotNull [] fileNames,
                                     PsiFile @NotNull [] resultElements,
                                     @NotNull Project project,
                                     @NotNull Function<? super VirtualFile, Void> fileHandler) {
    for (int i = 0; i < fileNames.length; i++) {
      PsiFile psiFile = i < resultElements.length ? resultElements[i] : null;
      VirtualFile file = psiFile != null ? psiFile.getVirtualFile() : directory.getVirtualFile().findChild(fileNames[i]);
      if (file != null) {
        fileHandler.fun(file);
      }
    }
  }
}
