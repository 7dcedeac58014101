/*
 * Returns a file's modification stamp as the project's clangd PSI modification counter, or 0 when
 * the counter is null.
 */
@file:JvmName("OCTimestampValueProviderBaseKt")

package com.jetbrains.cidr.lang.dfa.stateProvider

import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider

fun getModificationStamp(file: PsiFile) = ClangLanguageServiceProvider.getIfStarted(file.project).clangIdeFacade.getPsiModificationCounter(
  file.project)?.toLong() ?: 0L
