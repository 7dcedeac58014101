package com.jetbrains.cidr.lang;

import com.intellij.lang.Language;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Language helpers shared by the light (clangd-backed) language support.
 */
public final class OCLanguageUtilsBase {
  private OCLanguageUtilsBase() {
  }

  /**
   * The language the light file type and parser work in: the C-family language.
   */
  public static @NotNull Language getLightLanguage() {
    return OCLanguage.getInstance();
  }

  /**
   * Whether the C-family support handles the file.
   */
  public static boolean isSupported(@Nullable PsiFile file) {
    return OCLanguageUtils.isSupported(file);
  }

  /**
   * Whether the C-family support handles the file, judged by its extension.
   */
  public static boolean isSupported(@Nullable com.intellij.openapi.vfs.VirtualFile file) {
    return file != null && LanguageUtils.getInstance().isSupportedFile(file);
  }

  /**
   * Whether the C-family support is switched off for the project. This plug-in is that support, so where it runs
   * for a project the support is on.
   */
  public static boolean isCppSupportDisabled(@NotNull com.intellij.openapi.project.Project project) {
    return false;
  }
}
