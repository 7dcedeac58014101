/*
 * Ties AppCode run configurations to coverage collection through LLVMCoverageRunner, with the
 * engine name taken from the llvm.name bundle message. Editor coverage highlighting is offered
 * only for PSI files that are OCConfigurationOwner instances.
 */
package com.jetbrains.cidr.execution.coverage

import com.intellij.coverage.CoverageRunner
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.execution.AppCodeRunConfiguration
import com.jetbrains.cidr.execution.coverage.llvm.LLVMCoverageRunner
import com.jetbrains.cidr.lang.psi.OCConfigurationOwner

class AppCodeCoverageEngine : CidrCoverageEngine() {
  override fun getPresentableText(): String? = CidrCoverageBundle.message("llvm.name")

  override fun coverageEditorHighlightingApplicableTo(psiFile: PsiFile): Boolean = psiFile is OCConfigurationOwner

  override fun isApplicableTo(conf: RunConfigurationBase<*>): Boolean = conf is AppCodeRunConfiguration

  override fun getCoverageRunner(): CoverageRunner {
    // Looks up the registered runner instance by its class rather than constructing a new one.
    return CoverageRunner.getInstance(LLVMCoverageRunner::class.java)
  }
}
