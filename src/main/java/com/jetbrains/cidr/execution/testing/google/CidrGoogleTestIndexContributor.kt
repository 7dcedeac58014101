/*
 * Supplies the "gtest" protocol to the test index and hands link gathering for each file to
 * CidrGoogleTestUtil.
 */
package com.jetbrains.cidr.execution.testing.google

import com.intellij.psi.PsiFile
import com.jetbrains.cidr.execution.testing.CidrTestIndexContributor
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement

class CidrGoogleTestIndexContributor : CidrTestIndexContributor() {
  override val primaryProtocol: String
    get() = "gtest"

  override fun gatherTestLinks(pFile: PsiFile, fwProtocol: String): Map<String, CidrTestScopeElement> {
    // fwProtocol is not passed on, so the links depend on the file alone.
    return CidrGoogleTestUtil.createTestLinks(pFile)
  }
}
