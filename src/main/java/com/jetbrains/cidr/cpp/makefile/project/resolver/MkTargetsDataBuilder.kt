package com.jetbrains.cidr.cpp.makefile.project.resolver

import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetData
import com.jetbrains.cidr.cpp.makefile.project.resolver.analysis.targets.api.MkTargetsData

/**
 * Collects the targets met while the make output is read; calling it gives the data found so far.
 */
class MkTargetsDataBuilder {
  private val targets = mutableListOf<MkTargetData>()

  fun withTarget(target: MkTargetData): MkTargetsDataBuilder = apply { synchronized(targets) { targets += target } }

  operator fun invoke(): MkTargetsData = MkTargetsData(synchronized(targets) { targets.toList() })
}
