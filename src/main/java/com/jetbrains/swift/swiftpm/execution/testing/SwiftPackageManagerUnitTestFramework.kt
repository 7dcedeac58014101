/*
 * Supplies the Swift unit test framework used for package manager projects. It maps a file to the
 * package build target that owns it. The shared instance is fetched from the OCTestFramework
 * registry.
 */
package com.jetbrains.swift.swiftpm.execution.testing

import com.intellij.psi.PsiFile
import com.jetbrains.cidr.execution.CidrBuildConfiguration
import com.jetbrains.cidr.execution.CidrBuildTarget
import com.jetbrains.cidr.lang.OCTestFramework
import com.jetbrains.swift.execution.testing.SwiftUnitTestFrameworkBase
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerTargetRunConfigurationBinder

class SwiftPackageManagerUnitTestFramework : SwiftUnitTestFrameworkBase(){
  /**
   * The binder's file lookup is wrapped into a set holding zero or one target.
   */
  override fun getTargetsForFile(file: PsiFile): Set<CidrBuildTarget<out CidrBuildConfiguration>> {
    val target = SwiftPackageManagerTargetRunConfigurationBinder.getTargetFromFile(file)
    return if (target != null) {
      setOf(target)
    } else {
      emptySet()
    }
  }

  companion object {
    /**
     * The instance comes from the OCTestFramework registry and is not created here, and it is
     * typed as the base class.
     */
    @JvmStatic
    fun getInstance(): SwiftUnitTestFrameworkBase {
      return OCTestFramework.getInstance(SwiftPackageManagerUnitTestFramework::class.java)
    }
  }
}
