package com.jetbrains.cidr.lang.daemon.clang.namehint

import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.codeInsight.hints.presentation.PresentationFactory
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClangdInlayHint

/**
 * The inlay of a type hint: the text clangd gives for it, such as ": int".
 */
fun typeHint(factory: PresentationFactory, hint: ClangdInlayHint, file: PsiFile, project: Project): InlayPresentation =
  factory.smallText(hint.label)
