// Stand-in for the CMake language engine's CMakeElementFactory: makes a CMake file from text, parsed by the registered CMake parser definition.
package com.jetbrains.cmake.psi;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFileFactory;
import com.jetbrains.cmake.CMakeLanguage;
import org.jetbrains.annotations.NotNull;

public final class CMakeElementFactory {
  private CMakeElementFactory() {
  }

  public static @NotNull CMakeFile createFile(@NotNull Project project, @NotNull String text) {
    return (CMakeFile)PsiFileFactory.getInstance(project).createFileFromText("CMakeLists.txt", CMakeLanguage.INSTANCE, text);
  }
}
