/*
 * Gating predicates for clangd annotation work on a file. Both need a supported language and a
 * file that OCAnnotator reports as annotated. Annotating also needs the project's highlighting
 * level to allow highlighting, while reparsing needs clangd to be enabled for the project.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator

import com.intellij.codeInsight.daemon.impl.analysis.HighlightingLevelManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.OCLanguageUtils
import com.jetbrains.cidr.lang.daemon.OCAnnotator
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils

fun shouldHighlight(file: PsiFile): Boolean =
  HighlightingLevelManager.getInstance(file.project).shouldHighlight(file)

fun shouldAnnotate(project: Project, file: PsiFile): Boolean =
  OCLanguageUtils.isSupported(file) &&
  shouldHighlight(file) &&
  OCAnnotator.isAnnotated(project, file.virtualFile)

fun shouldReparse(project: Project, file: PsiFile): Boolean =
  OCLanguageUtils.isSupported(file) &&
  ClangUtils.isClangdOn(project) &&
  OCAnnotator.isAnnotated(project, file.virtualFile)
