/*
 * Bridges coroutine-based build and progress APIs to blocking callers: each function blocks the
 * current thread in a cancellable coroutine until the work finishes, then returns its result.
 * compileSingleFile forwards its arguments to CMakeCompileTaskRunner.compileFile, while wrap runs
 * arbitrary blocking code under a progress indicator so that indicator-based cancellation checks
 * inside that code keep working.
 */
package com.jetbrains.cidr.cpp.cmake

import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.progress.coroutineToIndicator
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.task.ProjectTaskContext
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration
import com.jetbrains.cidr.cpp.execution.build.runners.CMakeCompileTaskRunner
import com.jetbrains.cidr.execution.ExecutionResult
import com.jetbrains.cidr.execution.build.CidrBuildResult
import java.util.concurrent.Callable

fun compileSingleFile(
  project: Project,
  file: VirtualFile,
  virtualFile: VirtualFile,
  configurations: CMakeAppRunConfiguration.BuildAndRunConfigurations,
  s: String,
  listener: ProcessListener,
  context: ProjectTaskContext
): ExecutionResult<CidrBuildResult> = runBlockingCancellable {
  CMakeCompileTaskRunner.compileFile(project, file, virtualFile, configurations, s, null, listener, context)
}

// Runs a blocking callable under a progress indicator inside a cancellable coroutine.
fun <T> wrap(runnable: Callable<T>): T = runBlockingCancellable {
  coroutineToIndicator { runnable.call() }
}
