package com.jetbrains.cidr.cpp.cmake.projectWizard;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.jetbrains.cidr.cpp.cmake.projectWizard.generators.settings.CMakeProjectSettings;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers of the CMake new-project generators.
 */
public final class CLionProjectWizardUtils {
  @NonNls public static final String CMAKE_MINIMUM_VERSION = "3.20";

  private CLionProjectWizardUtils() {
  }

  /**
   * The first lines of a new CMakeLists.txt: the minimum CMake version, the project with its
   * language, and the language standard when one was chosen ("C++14" and "C11" give 14 and 11).
   */
  public static @NotNull @NonNls String getCMakeFileHeader(@NotNull String projectName, @Nullable CMakeProjectSettings settings) {
    StringBuilder header = new StringBuilder();
    header.append("cmake_minimum_required(VERSION ").append(CMAKE_MINIMUM_VERSION).append(")\n");
    String language = settings != null ? settings.getLanguage() : "CXX";
    header.append("project(").append(projectName).append(" ").append(language).append(")\n\n");
    String standard = settings != null ? settings.getLanguageStandard() : null;
    if (standard != null) {
      String number = standard.replaceAll("^\\D+", "");
      if (!number.isEmpty()) {
        header.append("set(CMAKE_").append(language).append("_STANDARD ").append(number).append(")\n");
      }
    }
    return header.toString();
  }

  /** Refreshes the directory in the virtual file system, so that the files written into it on disk are seen. */
  public static void refreshProjectDir(@NotNull VirtualFile projectDir) {
    VfsUtil.markDirtyAndRefresh(false, true, true, projectDir);
  }

  /** Reformats the file alone with the project's code style (nothing when there is no file). */
  public static void reformatProjectFiles(@NotNull Project project, @Nullable VirtualFile file) {
    if (file != null) reformatProjectFiles(project, file, false);
  }

  /** Reformats the file with the project's code style, and with reformatSiblings the other files of its directory too. */
  public static void reformatProjectFiles(@NotNull Project project, @NotNull VirtualFile file, boolean reformatSiblings) {
    VirtualFile dir = file.getParent();
    VirtualFile[] files = reformatSiblings && dir != null ? dir.getChildren() : new VirtualFile[]{file};
    for (VirtualFile each : files) {
      PsiFile psiFile = each.isDirectory() ? null : PsiManager.getInstance(project).findFile(each);
      if (psiFile != null) {
        CodeStyleManager.getInstance(project).reformat(psiFile);
      }
    }
  }
}
