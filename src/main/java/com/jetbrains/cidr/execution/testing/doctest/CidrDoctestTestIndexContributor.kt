/*
 * Supplies doctest test links to the test index by passing each file to
 * CidrDoctestTestUtil.createTestLinks.
 */
package com.jetbrains.cidr.execution.testing.doctest

import com.intellij.psi.PsiFile
import com.jetbrains.cidr.execution.testing.CidrTestIndexContributor
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement

class CidrDoctestTestIndexContributor : CidrTestIndexContributor() {
    override val primaryProtocol: String
        get() = "doctest"

    /**
     * The framework argument is unused, so the result depends only on the file.
     */
    override fun gatherTestLinks(pFile: PsiFile, framework: String): Map<String, CidrTestScopeElement> =
      CidrDoctestTestUtil.createTestLinks(pFile)
}
