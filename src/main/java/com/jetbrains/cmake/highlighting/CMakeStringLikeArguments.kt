package com.jetbrains.cmake.highlighting

import com.intellij.psi.PsiElement
import com.jetbrains.cmake.psi.CMakeArgument

/**
 * A quoted or bracket argument: its text is one string value, not a name or a keyword.
 */
internal fun PsiElement?.isStringLikeArgument(): Boolean =
  this is CMakeArgument && (isQuotedArgument || isBracketArgument)
