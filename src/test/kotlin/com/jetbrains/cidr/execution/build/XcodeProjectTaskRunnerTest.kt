package com.jetbrains.cidr.execution.build

import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskManager
import com.jetbrains.apple.sdk.ArchitectureValue
import com.jetbrains.cidr.execution.BuildConfiguration
import com.jetbrains.cidr.execution.MacOSBuildDestination
import com.jetbrains.cidr.execution.build.tasks.CidrCleanTaskImpl
import com.jetbrains.cidr.xcode.XcodeBase
import com.jetbrains.cidr.xcode.XcodeSettingsBase
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager
import com.jetbrains.cidr.xcode.model.PBXNativeTarget
import com.jetbrains.cidr.xcode.model.PBXProjectFile
import com.jetbrains.cidr.xcode.model.PBXProjectFileTest
import com.jetbrains.cidr.xcode.model.ProjectFilesChanges
import com.jetbrains.cidr.xcode.plist.Plist
import com.jetbrains.cidr.xcode.plist.XMLPlistDriver
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files

class XcodeProjectTaskRunnerTest {
  private fun plist(file: File, vararg entries: Pair<String, Any>) = XMLPlistDriver().write(Plist(mapOf(*entries)), file)

  // the app project of the project file test, its target building into a relative folder
  private val pbxproj =
    PBXProjectFileTest().text.replace("buildSettings = { PRODUCT_NAME = \"${'$'}(TARGET_NAME)\"; }", "buildSettings = { SYMROOT = out; }")

  @Test
  fun `a before-run build runs xcodebuild with the scheme, the destination and the task context's extra settings`(@TempDir dir: File) {
    // a made-up Xcode with a macOS SDK, whose xcodebuild only writes down its arguments
    val developer = File(dir, "Xcode.app/Contents/Developer")
    val macos = File(developer, "Platforms/MacOSX.platform")
    plist(File(macos, "Info.plist"), "Name" to "macosx", "Description" to "macOS", "Version" to "14.0")
    plist(File(macos, "Developer/SDKs/MacOSX14.0.sdk/SDKSettings.plist"),
          "CanonicalName" to "macosx14.0", "DisplayName" to "macOS 14.0", "Version" to "14.0",
          "DefaultProperties" to Plist(mapOf("PLATFORM_NAME" to "macosx")))
    val arguments = File(dir, "arguments")
    val xcodebuild = File(developer, "usr/bin/xcodebuild")
    xcodebuild.parentFile.mkdirs()
    xcodebuild.writeText("#!/bin/sh\nprintf '%s\\n' \"$@\" > '${arguments.path}'\n")
    xcodebuild.setExecutable(true)
    startApplication(emptyList()).registerService("com.jetbrains.cidr.xcode.XcodeSettingsBase", "com.jetbrains.cidr.xcode.XcodeSettingsBase")
    XcodeSettingsBase.getInstance().setSelectedXcodePath(developer.path)
    XcodeBase.getInstance().updateInstallation()
    AppleSdkManager.getInstance().reload()

    val projectDir = File(dir, "project")
    val pbxprojFile = File(projectDir, "App.xcodeproj/project.pbxproj")
    pbxprojFile.parentFile.mkdirs()
    Files.writeString(pbxprojFile.toPath(), pbxproj)
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(projectDir.toPath())
    val fs = LocalFileSystem.getInstance()
    val file = PBXProjectFile(project, fs.refreshAndFindFileByIoFile(projectDir)!!, fs.refreshAndFindFileByIoFile(pbxprojFile)!!)
    file.load(ProjectFilesChanges())
    val target = file.getTargets(PBXNativeTarget::class.java).single()
    val destination = MacOSBuildDestination(AppleSdkManager.getInstance().findSdk("macosx")!!, listOf(ArchitectureValue.x86_64),
                                            ArchitectureValue.x86_64)
    val configuration = BuildConfiguration(target, target.buildConfigurations.single(), destination, "App")

    // as the Xcode before-run task asks for it
    val context = ProjectTaskContext()
    context.putUserData(AppCodeProjectTaskContextProvider.ADDITIONAL_ARGUMENTS, mapOf("CLANG_COVERAGE_MAPPING" to "YES"))
    val manager = ProjectTaskManager.getInstance(project)
    val result = manager.run(context, manager.createBuildTask(false, configuration)).blockingGet(60_000)!!
    assertFalse(result.isAborted || result.hasErrors())
    val built = arguments.readLines()
    fun after(option: String) = built[built.indexOf(option) + 1]
    assertEquals(pbxprojFile.parentFile.path, after("-project"))
    assertEquals("App", after("-scheme"))
    assertEquals("Debug", after("-configuration"))
    assertEquals("arch=x86_64", after("-destination"))
    assertTrue(built.contains("CLANG_COVERAGE_MAPPING=YES"), built.toString())
    // the project's relative build folder is handed over as an absolute one
    assertTrue(built.contains("SYMROOT=" + File(projectDir, "out").absolutePath), built.toString())
    assertEquals("build", built.last())

    val clean = manager.run(ProjectTaskContext(), CidrCleanTaskImpl(configuration)).blockingGet(60_000)!!
    assertFalse(clean.hasErrors())
    assertEquals("clean", arguments.readLines().last())
  }
}
