// Stand-in for the CMake language engine's CMakeFile: the PSI file of a CMakeLists.txt or .cmake file.
package com.jetbrains.cmake.psi;

import com.intellij.psi.PsiFile;

public interface CMakeFile extends PsiFile, CMakeElement {
}
