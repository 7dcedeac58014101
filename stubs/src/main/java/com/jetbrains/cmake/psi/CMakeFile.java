// Stand-in for the CMake language engine's CMakeFile: the PSI file of a CMakeLists.txt or .cmake file.
package com.jetbrains.cmake.psi;

import com.intellij.psi.PsiFile;

public interface CMakeFile extends PsiFile, CMakeElement {
  /** The values of the first set() of the named variable. */
  default @org.jetbrains.annotations.NotNull java.util.List<String> findFirstVariableValues(@org.jetbrains.annotations.Nullable String name) {
    return java.util.Collections.emptyList();
  }

  /** The commands standing directly in the file, in order. */
  default @org.jetbrains.annotations.NotNull java.util.List<CMakeCommand> getTopLevelCommands() {
    return com.intellij.psi.util.PsiTreeUtil.getChildrenOfTypeAsList(this, CMakeCommand.class);
  }

  /** CMake files are in the CMake language. */
  @Override
  default @org.jetbrains.annotations.NotNull com.intellij.lang.Language getLanguage() {
    return com.jetbrains.cmake.CMakeLanguage.INSTANCE;
  }
}
