/*
 * Plugs LLVM code coverage into Swift Package Manager test runs. The engine accepts a run
 * configuration only when it is a package test configuration, the Swift compiler version is at
 * least 5 and the package workspace has loaded state, and it hands collection to the LLVM coverage
 * runner.
 */
package com.jetbrains.swift.swiftpm.execution.coverage

import com.intellij.coverage.CoverageRunner
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.execution.coverage.CidrCoverageBundle
import com.jetbrains.cidr.execution.coverage.CidrCoverageEngine
import com.jetbrains.cidr.execution.coverage.llvm.LLVMCoverageRunner
import com.jetbrains.cidr.lang.psi.OCConfigurationOwner
import com.jetbrains.swift.SwiftCompilerSettings
import com.jetbrains.swift.swiftpm.SwiftPackageManagerWorkspace
import com.jetbrains.swift.swiftpm.execution.testing.SwiftPackageManagerTestRunConfiguration

class SwiftPackageManagerCoverageEngine : CidrCoverageEngine() {
    /**
     * The runner is looked up by its class, so the shared LLVMCoverageRunner instance is used
     * instead of a new one.
     */
    override fun getCoverageRunner(): CoverageRunner {
        return CoverageRunner.getInstance(LLVMCoverageRunner::class.java)
    }

    /**
     * Editor coverage highlighting is offered only for PSI files that are OCConfigurationOwner;
     * any other file gets none.
     */
    override fun coverageEditorHighlightingApplicableTo(psiFile: PsiFile) = psiFile is OCConfigurationOwner

    /**
     * All three checks must hold; for example, a package test configuration under compiler version
     * 4 is rejected.
     */
    override fun isApplicableTo(configuration: RunConfigurationBase<*>): Boolean {
        return configuration is SwiftPackageManagerTestRunConfiguration &&
               SwiftCompilerSettings.getCompilerVersion() >= 5 &&
               SwiftPackageManagerWorkspace.getInstance(configuration.project).state != null
    }

    override fun getPresentableText(): String? {
        return CidrCoverageBundle.message("llvm.name")
    }

    override fun isCoverageComposedByExternalTool(): Boolean = true
}
