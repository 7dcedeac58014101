/*
 * Plugs Catch into the shared test index by reporting "catch" as its protocol and building each
 * file's test links through CidrCatchTestLinks.createTestLinks.
 */
package com.jetbrains.cidr.execution.testing.tcatch

import com.intellij.psi.PsiFile
import com.jetbrains.cidr.execution.testing.CidrTestIndexContributor
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement

class CidrCatchIndexContributor : CidrTestIndexContributor() {
    override val primaryProtocol: String get() = "catch"

    override fun gatherTestLinks(pFile: PsiFile, framework: String): Map<String, CidrTestScopeElement> = CidrCatchTestLinks.createTestLinks(pFile)
}
