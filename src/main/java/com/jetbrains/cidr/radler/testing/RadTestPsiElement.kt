package com.jetbrains.cidr.radler.testing

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.FakePsiElement
import com.jetbrains.rider.model.CppTestElement

/**
 * A test the backend found, at its range in the file: what test locations and gutter markers point
 * at.
 */
class RadTestPsiElement(private val file: PsiFile, val test: CppTestElement, private val range: TextRange) : FakePsiElement() {
  override fun getParent(): PsiElement = file

  override fun getContainingFile(): PsiFile = file

  override fun getTextRange(): TextRange = range

  override fun getTextOffset(): Int = range.startOffset

  override fun getName(): String? = test.test ?: test.suites?.lastOrNull()
}
