// Stand-in for the C/C++ PSI lookup of a clangd location text (locatePsiElement, written in ClangQuickFixFactory of
// 127_clang, not built): without the language's PSI trees no element is found.
@file:JvmName("ClangLocatePsiElementKt")

package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter

fun locatePsiElement(location: String, project: Project, urlConverter: ClangUrlConverter): PsiElement? = null
