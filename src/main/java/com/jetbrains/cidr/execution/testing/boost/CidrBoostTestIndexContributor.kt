/*
 * Registers Boost tests with the shared test index, reporting the boost protocol and delegating
 * link building for each file to CidrBoostTestUtil.
 */
package com.jetbrains.cidr.execution.testing.boost

import com.intellij.psi.PsiFile
import com.jetbrains.cidr.execution.testing.CidrTestIndexContributor
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement

class CidrBoostTestIndexContributor() : CidrTestIndexContributor() {


    override val primaryProtocol: String get() {
        return "boost"
    }


    /**
     * Ignores fwProtocol, so any protocol gets the same links.
     */
    override fun gatherTestLinks(pFile: PsiFile,
                                 fwProtocol: String): Map<String, CidrTestScopeElement> {
        return CidrBoostTestUtil.createTestLinks(pFile)
    }
}
