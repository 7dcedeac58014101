package com.jetbrains.cidr.radler.testing

import com.intellij.psi.PsiElement
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement
import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl
import com.jetbrains.rider.model.CppTestElement
import com.jetbrains.rider.model.CppTestFramework

/**
 * The test object of a test the backend found: its path is its suites and its name joined by
 * [CidrTestScopeElement.SEPARATOR], as the test tree names it.
 */
class RadTestElement(private val psi: RadTestPsiElement) : CidrTestScopeElement {
  private val test: CppTestElement get() = psi.test

  override fun getElement(): PsiElement = psi

  override fun getId(): String? = null

  override fun getSuiteName(): String? = test.suites?.takeIf { it.isNotEmpty() }?.let { CidrTestScopeElementImpl.createPathFromParts(it) }

  override fun getTestName(): String? = test.test

  override fun isTest(): Boolean = test.test != null

  override fun isPatternLike(): Boolean = false

  override fun getTestPath(): String = getCidrTestPath(test)

  override fun getPattern(): String = testPath

  override fun getConfigurationName(): String = test.test ?: test.suites?.lastOrNull() ?: ""

  override fun equals(other: Any?): Boolean = other is RadTestElement && other.testPath == testPath && other.psi.textRange == psi.textRange

  override fun hashCode(): Int = testPath.hashCode()

  companion object {
    @JvmStatic
    fun getCidrTestPath(test: CppTestElement): String =
      CidrTestScopeElementImpl.createPathFromParts(test.suites.orEmpty() + listOfNotNull(test.test))
  }
}

/** The scheme of the framework's test locations, as the framework's own test runner names them. */
fun CppTestFramework.toURLSchema(): String = when (this) {
  CppTestFramework.GTest -> "gtest"
}
