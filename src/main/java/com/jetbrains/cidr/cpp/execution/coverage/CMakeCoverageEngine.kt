package com.jetbrains.cidr.cpp.execution.coverage

import com.intellij.coverage.CoverageRunner
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.execution.coverage.CidrCoverageEngine
import com.jetbrains.cidr.lang.psi.OCConfigurationOwner

/**
 * The coverage engine of CMake application configurations built with GCC, Clang or clang-cl. Its
 * one runner loads llvm-cov data when there is some, else gcov data.
 */
class CMakeCoverageEngine : CidrCoverageEngine() {
  override fun getCoverageRunner(): CoverageRunner = CoverageRunner.getInstance(CMakeCoverageRunner::class.java)

  override fun isApplicableTo(configuration: RunConfigurationBase<*>): Boolean = CMakeCoverageUtil.isCoverageApplicableTo(configuration)

  override fun coverageEditorHighlightingApplicableTo(psiFile: PsiFile): Boolean = psiFile is OCConfigurationOwner

  override fun getPresentableText(): String = CMakeCoverageRunner.ID
}
