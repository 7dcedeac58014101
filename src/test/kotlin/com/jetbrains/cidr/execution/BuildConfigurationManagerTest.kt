/*
 * Checks that BuildConfigurationManager drops its selected build configuration once the target
 * behind it is removed from the Xcode project. The test borrows a made-up Xcode destination from
 * XcodeProjectTaskRunnerTest and project.pbxproj text from PBXProjectFileTest. It selects the
 * destination as the active execution target, so the manager resolves a configuration for the
 * project's only target, then removes that target through the project file's manipulator.
 */
package com.jetbrains.cidr.execution

import com.intellij.execution.ExecutionTargetManager
import com.intellij.idea.openProject
import com.jetbrains.cidr.execution.build.XcodeProjectTaskRunnerTest
import com.jetbrains.cidr.xcode.model.PBXProjectFileTest
import com.jetbrains.cidr.xcode.model.PBXTarget
import com.jetbrains.cidr.xcode.model.XcodeMetaData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files

class BuildConfigurationManagerTest {
  @Test
  fun `removing the selected configuration's target drops the build configuration resolved for it`(@TempDir dir: File) {
    // a made-up Xcode with a macOS SDK, and a destination of it
    val destination = XcodeProjectTaskRunnerTest().configuration(File(dir, "xcode"), File(dir, "arguments")).destination
    val projectDir = File(dir, "app").toPath()
    // Writes the borrowed pbxproj text into App.xcodeproj, so that opening the directory yields
    // one Xcode project.
    Files.writeString(Files.createDirectories(projectDir.resolve("App.xcodeproj")).resolve("project.pbxproj"), PBXProjectFileTest().text)
    val project = openProject(projectDir)
    // Without an active Xcode destination there is no selected configuration to check.
    ExecutionTargetManager.getInstance(project).setActiveTarget(AppCodeExecutionTarget(destination))
    val manager = BuildConfigurationManager.getInstance(project)
    // single() twice: the test expects exactly one project with exactly one target.
    val target = XcodeMetaData.getInstance(project).allProjects.single().getTargets(PBXTarget::class.java).single()
    assertEquals(target, manager.selectedConfiguration?.target)

    target.file.manipulator.removeTarget(target)

    // Removing the target must also clear the configuration resolved for it, not leave one that
    // points at the removed target.
    assertNull(manager.selectedConfiguration)
  }
}
