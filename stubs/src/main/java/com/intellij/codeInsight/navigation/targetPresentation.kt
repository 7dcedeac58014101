// Stand-in for the host platform's targetPresentation(PsiElement): the element's name (or text) and its file.
package com.intellij.codeInsight.navigation

import com.intellij.navigation.TargetPresentation
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNamedElement

fun targetPresentation(element: PsiElement): TargetPresentation =
  TargetPresentation.builder((element as? PsiNamedElement)?.name ?: element.text ?: "")
    .locationText(element.containingFile?.name)
    .presentation()
