package com.jetbrains.cidr.cpp.runfile

import com.intellij.task.ProjectModelBuildTask
import com.intellij.task.ProjectTask

/**
 * Has no members or state.
 */
class CppFileBuildUtil {
}

/**
 * The single-file build configuration a build task builds, null for a task of anything else.
 */
internal fun getBuildConfiguration(task: ProjectTask): CppFileBuildConfiguration? =
  (task as? ProjectModelBuildTask<*>)?.buildableElement as? CppFileBuildConfiguration
