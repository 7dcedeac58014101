// Stand-in for the Swift language engine's SwiftFile: the PSI tree of one Swift source file.
package com.jetbrains.swift.psi;

import com.intellij.psi.PsiFile;

public interface SwiftFile extends PsiFile {
}
