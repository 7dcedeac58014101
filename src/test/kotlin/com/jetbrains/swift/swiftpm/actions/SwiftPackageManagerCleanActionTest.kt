/*
 * Checks that the clean action, run in a project opened on a folder that holds only Package.swift,
 * reaches the package manager's clean task. A root java.util.logging handler collects the
 * exception of every SEVERE record while the action runs and the background tasks drain. The test
 * then expects exactly one failure whose stack passes through
 * SwiftPackageManagerCleanTaskRunner.executeTask and
 * SwiftPackageManagerExecutionHelper.createCleanCommand.
 */
package com.jetbrains.swift.swiftpm.actions

import com.intellij.idea.openProject
import com.intellij.idea.performAction
import com.intellij.idea.startApplication
import com.intellij.openapi.progress.BackgroundTaskQueue
import com.jetbrains.swift.swiftpm.execution.SwiftPackageManagerExecutionHelper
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
  fun `in a Swift package opened from the start, clean reaches the Swift package clean runner, which without a toolchain fails to make the clean command`(@TempDir dir: File) {
    // The manifest is written before the project opens, so the package is there from the first
    // load.
    File(dir, "Package.swift").writeText("// swift-tools-version:5.5\nimport PackageDescription\nlet package = Package(name: \"Hello\")\n")
    startApplication(emptyList())
    val project = openProject(dir.toPath())
    val failures = mutableListOf<Throwable>()
    // Only SEVERE records that carry a throwable are kept; all others are ignored.
    val handler = object : Handler() {
      override fun publish(record: LogRecord) {
        if (record.level == Level.SEVERE) record.thrown?.let { failures += it }
      }
      override fun flush() {}
      override fun close() {}
    }
    Logger.getLogger("").addHandler(handler)
    try {
      // enabled: the package's workspace stands alone in a project with no Xcode project
      assertTrue(performAction("SwiftPackageManager.Clean", project, null))
      // Waiting lets the queued clean task run and log before the handler is taken off.
      BackgroundTaskQueue.waitForQueuedTasks()
    }
    finally {
      // Removal sits in finally, so the handler is taken off the root logger even when the action
      // throws.
      Logger.getLogger("").removeHandler(handler)
    }
    // the failure the task runner reports: the clean command needs the toolchain's package manager
    val frames = failures.map { failure -> failure.stackTrace.map { it.className + "." + it.methodName } }
      .single { SwiftPackageManagerCleanTaskRunner::class.java.name + ".executeTask" in it }
    assertTrue(SwiftPackageManagerExecutionHelper::class.java.name + ".createCleanCommand" in frames, frames.toString())
  }
}
