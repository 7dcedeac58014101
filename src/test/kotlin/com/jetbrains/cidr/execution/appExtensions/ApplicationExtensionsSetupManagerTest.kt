/*
 * Checks ApplicationExtensionsSetupManager in three ways. Host-app output must be forwarded only
 * between setupExtensionsObserving and closeHostAppSession. A host launch that throws must leave
 * nothing forwarded. The app and app-extension run configuration types must give the expected
 * launchers. Each test starts the application and opens a project on a temporary directory. Its
 * managers are anonymous subclasses that record forwarded text in a list and throw if asked to
 * start an extension debug session.
 */
package com.jetbrains.cidr.execution.appExtensions

import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.cidr.execution.AppCodeAppExtensionLauncher
import com.jetbrains.cidr.execution.AppCodeAppExtensionRunConfigurationType
import com.jetbrains.cidr.execution.AppCodeAppRunConfigurationType
import com.jetbrains.cidr.execution.AppCodeLauncher
import com.jetbrains.cidr.execution.deviceSupport.AMDeviceException
import com.jetbrains.cidr.execution.simulatorSupport.HostApplicationInfo
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ApplicationExtensionsSetupManagerTest {
  @Test
  fun `output reaches the host app only while extensions are observed`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // Widget-extension debug info in default mode whose host application has true as its third
    // argument; the detach assertion at the end relies on that host.
    val info = AppExtensionsDebugInfo(ApplicationExtensionInfo("com.example.app.widget", "com.apple.widget-extension"),
                                      ApplicationExtensionDebugMode.DEFAULT, null, emptyList(),
                                      HostApplicationInfo("com.apple.springboard", "Today", true, ""), emptyMap(), emptyList())
    val hostOutput = mutableListOf<String>()
    // a device that launches the host app
    val device = object : ExtensionsDebuggingHelper("device") {
      // Returns 42 without touching a device, so observing can start.
      override fun launchOrAttachToHostApplication(debugInfo: AppExtensionsDebugInfo, restart: Boolean, postLaunchActionId: String?) = 42
    }
    // The fourth argument "iphoneos" and the third true are passed unchanged to the base manager.
    val manager = object : ApplicationExtensionsSetupManager(device, info, true, "iphoneos", project) {
      // Starting an extension debug session throws, so the test fails if the manager tries one.
      override fun doStartExtensionDebugSession(bundleId: String, pid: Int): XDebugSession = throw UnsupportedOperationException()

      // Collects whatever the manager forwards as host-app process output.
      override fun notifyHostAppProcessHandlerTextAvailable(text: String) {
        hostOutput += text
      }
    }

    // The same output call is made before observing, while observing and after the host session
    // closes, each time with 7 as its second argument.
    manager.onOutputReceived("before", 7)
    manager.setupExtensionsObserving()
    manager.onOutputReceived("while", 7)
    manager.closeHostAppSession()
    manager.onOutputReceived("after", 7)

    // Only the text received while observing reached the host app.
    assertEquals(listOf("while"), hostOutput)
    // With this host application info, detaching is the default instead of killing.
    assertEquals(true, manager.detachIsDefault(), "an already running host app is detached from, not killed")
  }

  @Test
  fun `a host app that fails to launch fails the setup, and its output is not taken as observed`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val info = AppExtensionsDebugInfo(ApplicationExtensionInfo("com.example.app.widget", "com.apple.widget-extension"),
                                      ApplicationExtensionDebugMode.DEFAULT, null, emptyList(),
                                      HostApplicationInfo("com.example.app", "App", false, ""), emptyMap(), emptyList())
    val hostOutput = mutableListOf<String>()
    // no device framework here, so the launch throws
    val manager = object : ApplicationExtensionsSetupManager(ExtensionsDebuggingHelper("device"), info, false, "iphoneos", project) {
      override fun doStartExtensionDebugSession(bundleId: String, pid: Int): XDebugSession = throw UnsupportedOperationException()

      override fun notifyHostAppProcessHandlerTextAvailable(text: String) {
        hostOutput += text
      }
    }

    // The launch failure propagates out of setupExtensionsObserving as an AMDeviceException.
    assertThrows<AMDeviceException> { manager.setupExtensionsObserving() }
    manager.onOutputReceived("after", 7)

    // Because setup failed, later output is not forwarded to the host app.
    assertEquals(emptyList<String>(), hostOutput)
  }

  @Test
  fun `app configurations debugging an extension run through the extension launcher`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // For each type, creates the template configuration, asks for its state under the default run
    // executor, and keeps that state's launcher.
    val launchers = listOf(AppCodeAppRunConfigurationType.getInstance(), AppCodeAppExtensionRunConfigurationType.getInstance()).map { type ->
      val configuration = type.configurationFactories[0].createTemplateConfiguration(project)
      val environment = ExecutionEnvironment(project, DefaultRunExecutor.getRunExecutorInstance(), configuration)
      (configuration.getState(environment.executor, environment) as com.jetbrains.cidr.execution.CidrCommandLineState).launcher
    }

    // Both configuration types give an AppCodeLauncher.
    assertEquals(listOf(true, true), launchers.map { it is AppCodeLauncher })
    // Only the extension configuration type gives an AppCodeAppExtensionLauncher.
    assertEquals(listOf(false, true), launchers.map { it is AppCodeAppExtensionLauncher })
  }
}
