// Stand-in for the module map language's PSI file (part of the C/C++ language engine).
package com.jetbrains.cidr.lang.modulemap.psi;

import com.intellij.psi.PsiFile;

public interface ModuleMapFile extends PsiFile {
}
