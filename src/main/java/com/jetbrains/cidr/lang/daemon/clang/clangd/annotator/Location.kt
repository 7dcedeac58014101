/*
 * Holds a PSI file with two offsets and an optional mode string.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator

import com.intellij.psi.PsiFile

class Location(val file: PsiFile, val offset1: Int, val offset2: Int, val mode: String?)
