package com.jetbrains.cidr.execution.testing

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * Finds the tests of one file for the test frameworks. A contributor answers for its primary
 * protocol ("gtest", "boost", ...), and may take files of other frameworks too.
 */
abstract class CidrTestIndexContributor {
  abstract val primaryProtocol: String

  open fun canProcessFile(pFile: PsiFile, fwProtocol: String): Boolean = fwProtocol == primaryProtocol

  /** Test objects of the file, by the qualified name of the code element that holds each. */
  abstract fun gatherTestLinks(pFile: PsiFile, fwProtocol: String): Map<String, CidrTestScopeElement>

  /** The test object the element stands for; contributors that only gather links find none. */
  open fun findTest(element: PsiElement): CidrTestScopeElement? = null

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<CidrTestIndexContributor> = ExtensionPointName.create("cidr.lang.testIndexContributor")

    @JvmStatic
    fun getInstances(): List<CidrTestIndexContributor> = EP_NAME.extensionList

    /** Whether tests are found by the clang-based contributor alone. */
    @JvmStatic
    fun indexTestsByClangOnly(): Boolean = Registry.`is`("cidr.test.index.by.clang.only")
  }
}
