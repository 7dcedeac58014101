/*
 * Keeps a project's C++ file build targets in a concurrent list and finds them by run
 * configuration identity. getTargetFor throws NoSuchElementException when none matches, while
 * getTargetOrNullFor returns null.
 */
package com.jetbrains.cidr.cpp.runfile

import com.intellij.openapi.components.Service
import com.intellij.util.containers.ContainerUtil

@Service(Service.Level.PROJECT)
class CppFileBuildTargetsService {
  val targets: MutableList<CppFileBuildTarget> = ContainerUtil.createConcurrentList<CppFileBuildTarget>()

  fun getTargetFor(runConfiguration: CppFileRunConfiguration)
          = targets.first { it.isFrom(runConfiguration) }

  fun getTargetOrNullFor(runConfiguration: CppFileRunConfiguration)
          = targets.firstOrNull { it.isFrom(runConfiguration) }

}
