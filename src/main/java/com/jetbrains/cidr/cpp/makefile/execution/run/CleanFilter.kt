/*
 * Rejects a Makefile target named clean in any letter case, such as CLEAN. Every other target
 * passes.
 */
package com.jetbrains.cidr.cpp.makefile.execution.run

import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildTarget

internal object CleanFilter : MkRunConfigurationManagerFilter() {
  override fun test(target: MakefileBuildTarget) = !target.name.equals("clean", true)
}
