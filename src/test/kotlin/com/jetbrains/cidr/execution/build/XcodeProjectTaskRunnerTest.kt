/*
 * Runs Xcode builds end to end against a made-up Xcode installation whose xcodebuild only writes
 * its arguments to a file. configuration sets up that installation with a macOS SDK and points the
 * Xcode settings at it. It then writes the app project with a relative SYMROOT, opens it, and
 * returns a build configuration for its single target on an x86_64 macOS destination. The first
 * test builds and cleans through ProjectTaskManager and reads back the arguments xcodebuild
 * received. The second feeds captured xcodebuild output to XcodeBuildListener and checks which
 * build messages it produces.
 */
package com.jetbrains.cidr.execution.build

import com.intellij.idea.startApplication
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.pom.Navigatable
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
  /**
   * Writes the given entries to file as an XML property list.
   */
  private fun plist(file: File, vararg entries: Pair<String, Any>) = XMLPlistDriver().write(Plist(mapOf(*entries)), file)

  // the app project of the project file test, its target building into a relative folder
  private val pbxproj =
    PBXProjectFileTest().text.replace("buildSettings = { PRODUCT_NAME = \"${'$'}(TARGET_NAME)\"; }", "buildSettings = { SYMROOT = out; }")

  /** A made-up Xcode with a macOS SDK, whose xcodebuild only writes down its arguments; the app target's configuration. */
  internal fun configuration(dir: File, arguments: File): BuildConfiguration {
    // Developer folder inside a made-up Xcode.app; the Xcode settings are pointed at this path
    // below.
    val developer = File(dir, "Xcode.app/Contents/Developer")
    val macos = File(developer, "Platforms/MacOSX.platform")
    // The platform and SDK property lists describe a macOS 14.0 platform and SDK for the SDK
    // manager to load.
    plist(File(macos, "Info.plist"), "Name" to "macosx", "Description" to "macOS", "Version" to "14.0")
    plist(File(macos, "Developer/SDKs/MacOSX14.0.sdk/SDKSettings.plist"),
          "CanonicalName" to "macosx14.0", "DisplayName" to "macOS 14.0", "Version" to "14.0",
          "DefaultProperties" to Plist(mapOf("PLATFORM_NAME" to "macosx")))
    val xcodebuild = File(developer, "usr/bin/xcodebuild")
    xcodebuild.parentFile.mkdirs()
    // printf writes each argument on its own line and replaces the file on every run, so readLines
    // gives one argument per element for the latest run only.
    xcodebuild.writeText("#!/bin/sh\nprintf '%s\\n' \"$@\" > '${arguments.path}'\n")
    // The script must be executable to run as xcodebuild.
    xcodebuild.setExecutable(true)
    // Starts the application and registers XcodeSettingsBase as a service under its own class
    // name, so getInstance on the next line resolves.
    startApplication(emptyList()).registerService("com.jetbrains.cidr.xcode.XcodeSettingsBase", "com.jetbrains.cidr.xcode.XcodeSettingsBase")
    // The Xcode path is selected before the installation and the SDK list are refreshed, so those
    // refreshes start from the made-up Developer folder.
    XcodeSettingsBase.getInstance().setSelectedXcodePath(developer.path)
    XcodeBase.getInstance().updateInstallation()
    AppleSdkManager.getInstance().reload()

    val projectDir = File(dir, "project")
    val pbxprojFile = File(projectDir, "App.xcodeproj/project.pbxproj")
    pbxprojFile.parentFile.mkdirs()
    Files.writeString(pbxprojFile.toPath(), pbxproj)
    // The project is opened on the project folder, which also holds App.xcodeproj.
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(projectDir.toPath())
    val fs = LocalFileSystem.getInstance()
    // Both files are looked up with a refresh, since they were written to disk just before; !!
    // fails if either is not found.
    val file = PBXProjectFile(project, fs.refreshAndFindFileByIoFile(projectDir)!!, fs.refreshAndFindFileByIoFile(pbxprojFile)!!)
    file.load(ProjectFilesChanges())
    // single fails unless the loaded project has exactly one native target.
    val target = file.getTargets(PBXNativeTarget::class.java).single()
    // macOS destination with x86_64 both as its only listed architecture and as the third
    // argument.
    val destination = MacOSBuildDestination(AppleSdkManager.getInstance().findSdk("macosx")!!, listOf(ArchitectureValue.x86_64),
                                            ArchitectureValue.x86_64)
    // Pairs the target and its single build configuration with the destination and the name App.
    return BuildConfiguration(target, target.buildConfigurations.single(), destination, "App")
  }

  @Test
  fun `a before-run build runs xcodebuild with the scheme, the destination and the task context's extra settings`(@TempDir dir: File) {
    val arguments = File(dir, "arguments")
    val configuration = configuration(dir, arguments)
    val project = configuration.target.file.project
    val projectDir = File(dir, "project")
    val pbxprojFile = File(projectDir, "App.xcodeproj/project.pbxproj")

    // as the Xcode before-run task asks for it
    val context = ProjectTaskContext()
    // Extra settings put in the context are expected to reach xcodebuild as NAME=VALUE arguments.
    context.putUserData(AppCodeProjectTaskContextProvider.ADDITIONAL_ARGUMENTS, mapOf("CLANG_COVERAGE_MAPPING" to "YES"))
    val manager = ProjectTaskManager.getInstance(project)
    // Waits up to 60 seconds for the build result; a null result fails the !! check.
    val result = manager.run(context, manager.createBuildTask(false, configuration)).blockingGet(60_000)!!
    assertFalse(result.isAborted || result.hasErrors())
    val built = arguments.readLines()
    // Reads the argument following an option. If the option is missing, indexOf gives -1 and this
    // reads the first argument.
    fun after(option: String) = built[built.indexOf(option) + 1]
    assertEquals(pbxprojFile.parentFile.path, after("-project"))
    assertEquals("App", after("-scheme"))
    assertEquals("Debug", after("-configuration"))
    // The destination is written as arch=x86_64, from the configured architecture.
    assertEquals("arch=x86_64", after("-destination"))
    assertTrue(built.contains("CLANG_COVERAGE_MAPPING=YES"), built.toString())
    // the project's relative build folder is handed over as an absolute one
    assertTrue(built.contains("SYMROOT=" + File(projectDir, "out").absolutePath), built.toString())
    // The build action comes last, after all options and settings.
    assertEquals("build", built.last())

    // The clean task runs the same script, which replaces the arguments file, so its last line
    // becomes clean.
    val clean = manager.run(ProjectTaskContext(), CidrCleanTaskImpl(configuration)).blockingGet(60_000)!!
    assertFalse(clean.hasErrors())
    assertEquals("clean", arguments.readLines().last())
  }

  @Test
  fun `xcodebuild output becomes build messages, a compiler error with its file and line, without clang's summary`(@TempDir dir: File) {
    val configuration = configuration(dir, File(dir, "arguments"))
    val messages = mutableListOf<BuildMessage>()
    // Message view that records only BuildMessage additions; its other callbacks do nothing.
    val view = object : MessageViewAdapter {
      override fun addMessage(category: Int, path: String?, message: String, navigatable: Navigatable) {}
      override fun addMessage(message: BuildMessage, parent: BuildMessage?, isSection: Boolean) { messages += message }
      override fun closeSection(message: BuildMessage) {}
      override fun unfoldAllWarnings() {}
    }
    val listener = XcodeBuildListener(configuration.target.file.project, configuration, CidrBuildId(1), view, EmptyProgressIndicator())
    // Feeds a target header, a CompileC step with its commands, a clang error with its source
    // excerpt and caret, and clang's summary line.
    listener.processOutput("""
      === BUILD TARGET App OF PROJECT App WITH CONFIGURATION Debug ===
      CompileC /tmp/out/main.o /src/main.m normal x86_64 objective-c com.apple.compilers.llvm.clang.1_0.compiler
          cd /src
          /usr/bin/clang -c /src/main.m -o /tmp/out/main.o
      /src/main.m:3:5: error: use of undeclared identifier 'x'
          x = 1;
          ^
      1 error generated.

    """.trimIndent(), false)
    listener.finished(MessageType.ERROR, "Build failed")
    // single requires exactly one recorded message with category 4 and a path.
    val error = messages.single { it.category == 4 && it.path != null }
    assertEquals("/src/main.m", error.path)
    // The message keeps clang's error text.
    assertTrue(error.message.contains("use of undeclared identifier 'x'"), error.message)
    // The "1 error generated." summary line must not become a message of its own.
    assertTrue(messages.none { it.message.contains("generated") }, messages.toString())
  }
}
