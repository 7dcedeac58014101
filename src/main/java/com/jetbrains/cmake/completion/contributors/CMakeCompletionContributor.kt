package com.jetbrains.cmake.completion.contributors

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.patterns.PlatformPatterns.psiElement
import com.jetbrains.cmake.completion.contributors.providers.CMakeCommandArgumentProvider
import com.jetbrains.cmake.psi.CMakeCommandArguments

/**
 * Completion in CMake files: the keywords of a built-in command among its arguments.
 */
class CMakeCompletionContributor : CompletionContributor() {
  init {
    extend(CompletionType.BASIC, psiElement().inside(psiElement(CMakeCommandArguments::class.java)), CMakeCommandArgumentProvider())
  }
}
