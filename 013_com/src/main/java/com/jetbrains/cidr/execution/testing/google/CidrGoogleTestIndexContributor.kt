/*
 * Supplies Google Test entries to the test index, reporting the gtest protocol and building each
 * file's test links through CidrGoogleTestUtil.
 */
package com.jetbrains.cidr.execution.testing.google

import com.intellij.psi.PsiFile
import com.jetbrains.cidr.execution.testing.CidrTestIndexContributor
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement

class CidrGoogleTestIndexContributor : CidrTestIndexContributor() {
  override fun getPrimaryProtocol(): String = "gtest"

  /**
   * fwProtocol is not used here; the returned map is built from pFile alone.
   */
  override fun gatherTestLinks(pFile: PsiFile, fwProtocol: String): kotlin.collections.Map<String, CidrTestScopeElement> =
    CidrGoogleTestUtil.createTestLinks(pFile)
}
