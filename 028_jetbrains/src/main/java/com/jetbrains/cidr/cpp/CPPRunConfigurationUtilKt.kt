/*
 * Internal package-level helpers that wrap builds, project tasks and run-configuration creation in
 * CidrTestUtils calls. The build and task helpers return a Pair of a success flag and output text.
 * Each lambda starts the work on the manager it receives and forwards the processed result to the
 * callback. The JvmName fixes the name of the Java facade class.
 */
@file:JvmName("CPPRunConfigurationUtilKt")

package com.jetbrains.cidr.cpp

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.ConfigurationTypeBase
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.intellij.task.ProjectTask
import com.intellij.task.impl.ProjectTaskList
import com.jetbrains.cidr.CidrTestUtils
import com.jetbrains.cidr.execution.BuildTargetAndConfigurationData
import com.jetbrains.cidr.execution.CidrBuildConfiguration

internal fun buildConfiguration(
  project: Project, disposable: Disposable,
  vararg configurations: CidrBuildConfiguration,
): Pair<Boolean, String> {
  return CidrTestUtils.executeProjectTask(project, disposable) { manager, callback -> manager.build(*configurations).onProcessed(callback) }
}

internal fun executeProjectTasks(
  project: Project, disposable: Disposable,
  tasks: List<ProjectTask>,
): Pair<Boolean, String> {
  // One task runs as-is. Any other count, including zero, is wrapped in a ProjectTaskList.
  val task = if (tasks.size == 1) tasks[0] else ProjectTaskList(tasks)
  return CidrTestUtils.executeProjectTask(project, disposable) { taskManager, callback -> taskManager.run(task).onProcessed(callback) }
}

internal fun createRunConfiguration(
  project: Project,
  type: ConfigurationTypeBase,
  buildTargetAndConfigurationData: BuildTargetAndConfigurationData,
): RunnerAndConfigurationSettings {
  // Every configuration created here gets the fixed name "__test__".
  return CidrTestUtils.createRunConfiguration(
    "__test__",
    type,
    buildTargetAndConfigurationData,
    true,
    true,
    project,
    null,
  )
}
