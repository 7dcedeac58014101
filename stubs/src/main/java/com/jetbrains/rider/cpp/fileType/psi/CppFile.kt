// Stand-in for the C++ language engine's PSI file of a C or C++ source.
package com.jetbrains.rider.cpp.fileType.psi

import com.intellij.psi.PsiFile

interface CppFile : PsiFile
