package com.jetbrains.swift.swiftpm.actions

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.task.ProjectTaskManager
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerExecutionHelper
import com.jetbrains.swift.swiftpm.execution.tasks.SwiftPackageManagerCleanTask
import com.jetbrains.swift.swiftpm.execution.tasks.SwiftPackageManagerCleanTaskRunner
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

class SwiftPackageManagerCleanActionTest {
  @Test
  fun `the clean action's task reaches the Swift package clean runner, which without a toolchain fails to make the clean command`(@TempDir dir: File) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir.toPath())
    val failures = mutableListOf<Throwable>()
    val handler = object : Handler() {
      override fun publish(record: LogRecord) {
        if (record.level == Level.SEVERE) record.thrown?.let { failures += it }
      }
      override fun flush() {}
      override fun close() {}
    }
    Logger.getLogger("").addHandler(handler)
    try {
      // as the clean action runs it
      val result = ProjectTaskManager.getInstance(project).run(SwiftPackageManagerCleanTask(project)).blockingGet(60_000)!!
      assertTrue(result.hasErrors())
    }
    finally {
      Logger.getLogger("").removeHandler(handler)
    }
    // the failure the task runner reports: the clean command needs the package and the toolchain's package manager
    val frames = failures.map { failure -> failure.stackTrace.map { it.className + "." + it.methodName } }
      .single { SwiftPackageManagerCleanTaskRunner::class.java.name + ".executeTask" in it }
    assertTrue(SwiftPackageManagerExecutionHelper::class.java.name + ".createCleanCommand" in frames, frames.toString())
  }
}
