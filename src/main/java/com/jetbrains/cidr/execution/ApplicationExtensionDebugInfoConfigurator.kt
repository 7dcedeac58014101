/*
 * Works out which host application an app extension should be debugged inside, and stores the
 * result on the run configuration before launch. configureAppExtensionsIfNeeded builds a device or
 * simulator ExtensionsDebuggingHelper from the build destination, then selectHostApplication
 * resolves the host. It tries a fixed system host from getPredefinedHostAppInfo first, then a
 * preset bundle id in unit-test mode, and otherwise a popup where the user picks. The resulting
 * AppExtensionsDebugInfo, or null when no host was found, is written under
 * APPLICATION_EXTENSION_DEBUG_INFO_KEY. Tests must set hostAppBundleIdInTests before this lookup
 * runs.
 */
package com.jetbrains.cidr.execution

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.util.ThrowableComputable
import com.jetbrains.cidr.AppCodeBundle
import com.jetbrains.cidr.execution.appExtensions.AppExtensionsDebugInfo
import com.jetbrains.cidr.execution.appExtensions.ApplicationExtensionInfo
import com.jetbrains.cidr.execution.appExtensions.ApplicationExtensionsSetupManager
import com.jetbrains.cidr.execution.appExtensions.ExtensionsDebuggingHelper
import com.jetbrains.cidr.execution.simulatorSupport.HostApplicationInfo
import com.jetbrains.cidr.xcode.model.XCBuildSettings
import com.jetbrains.cidr.xcode.xcspec.XcodeExtensionsManagerEx
import kotlinx.coroutines.runBlocking
import org.jetbrains.annotations.TestOnly
import java.io.File

object ApplicationExtensionDebugInfoConfigurator {
  /**
   * Volatile so that a bundle id set from a test thread is seen by the thread that configures the
   * run.
   */
  @Volatile
  private var hostAppBundleIdInTests: String? = null

  @TestOnly
  fun setHostAppBundleIdInTests(bundleId: String?) {
    hostAppBundleIdInTests = bundleId
  }

  @JvmStatic
  fun configureAppExtensionsIfNeeded(
    runConfiguration: RunConfiguration,
    buildDestination: BuildDestination?,
  ): Boolean {
    // True here means nothing needs configuring and the run may go on; false is returned only when
    // extension debugging was wanted but could not be set up.
    if (runConfiguration !is AppCodeAppRunConfiguration) {
      return true
    }
    if (!runConfiguration.isConfiguredForExtensionsDebugging) {
      return true
    }
    val mainAppExtensionInfo = runConfiguration.getAppExtensionInfo()
    if (buildDestination == null || mainAppExtensionInfo == null) {
      return false
    }
    var xcodeDebuggerHelper: ExtensionsDebuggingHelper? = null
    if (buildDestination.isDevice()) {
      val device = buildDestination.device
      if (device != null) {
        xcodeDebuggerHelper = ExtensionsDebuggingHelper.forDevice(device.serialNumber)
      }
    }
    // This check comes after the device branch, so for a simulator destination it replaces any
    // helper chosen above, even with null.
    if (buildDestination.isSimulator()) {
      val simulator = buildDestination.simulator
      xcodeDebuggerHelper = if (simulator != null) ExtensionsDebuggingHelper.forSimulator(simulator.udid) else null
    }

    val appExtensionsDebugInfo: AppExtensionsDebugInfo? = if (xcodeDebuggerHelper == null) null else selectHostApplication(
      xcodeDebuggerHelper, buildDestination, mainAppExtensionInfo, runConfiguration)
    // The key is written even when the value is null, so a stale value from an earlier run does
    // not survive.
    AppCodeRunConfiguration.APPLICATION_EXTENSION_DEBUG_INFO_KEY[runConfiguration] = appExtensionsDebugInfo
    return appExtensionsDebugInfo != null
  }

  private fun selectHostApplication(
    xcodeDebuggerHelper: ExtensionsDebuggingHelper,
    buildDestination: BuildDestination,
    mainAppExtensionInfo: ApplicationExtensionInfo,
    appRunConfiguration: AppCodeAppRunConfiguration
  ): AppExtensionsDebugInfo? {
    val platform = buildDestination.mySdk.platform
    // Runs in a read action and yields null when the run configuration has no configuration or its
    // settings carry no bundle identifier.
    val containerAppBundleId = ReadAction.compute<String?, RuntimeException>(
      ThrowableComputable { appRunConfiguration.configuration?.let { XCBuildSettings.getRawBuildSettings(it) }?.productBundleIdentifier }
    )
    val predefinedHostAppInfo = getPredefinedHostAppInfo(appRunConfiguration)
    var hostApplicationInfo = predefinedHostAppInfo
    if (predefinedHostAppInfo == null) {
      val application = ApplicationManager.getApplication()
      // runBlocking is used because installed applications are fetched by a suspending call, and
      // only in unit-test mode, where no popup can be shown.
      hostApplicationInfo = if (application.isUnitTestMode) {
        // Tests pick the host app by a preset bundle id instead of asking the user
        runBlocking { xcodeDebuggerHelper.getInstalledApplications(platform.familyIdentifier) }
          .firstOrNull { it.bundleId == hostAppBundleIdInTests }
      }
      else {
        AppCodeSelectHostAppPopup(
          containerAppBundleId,
          appRunConfiguration.project,
          xcodeDebuggerHelper,
          platform
        ).showAndGetApp()
      }
    }
    if (hostApplicationInfo == null) {
      return null
    }

    // Program parameters are split on single spaces with empty pieces dropped, so "-a  -b" becomes
    // ["-a", "-b"] and null becomes an empty list.
    return AppExtensionsDebugInfo(mainAppExtensionInfo,
                                  XcodeExtensionsManagerEx.getInstance().getDebugMode(platform.familyIdentifier, mainAppExtensionInfo.typeId),
                                  ReadAction.compute<File, RuntimeException?>(
                                    ThrowableComputable { appRunConfiguration.getAppExtensionExecutableFile(buildDestination) }),
                                  appRunConfiguration.embeddedAppExtensionInfoList,
                                  hostApplicationInfo,
                                  appRunConfiguration.envs, 
                                  appRunConfiguration.programParameters?.split(" ")?.filter { it.isNotEmpty() } ?: emptyList())
  }

  // Some extension types always run inside a fixed system host application
  private fun getPredefinedHostAppInfo(appRunConfiguration: AppCodeAppRunConfiguration): HostApplicationInfo? {
    val appExtensionInfo = appRunConfiguration.appExtensionInfo ?: return null
    val extensionTypeId = appExtensionInfo.typeId ?: return null
    // Only the Today widget and Messages types get a fixed host; every other type returns null so
    // the caller falls back to the test preset or the popup.
    return if (ApplicationExtensionsSetupManager.isTodayWidgetExtensionType(extensionTypeId)) {
      HostApplicationInfo("com.apple.springboard",
                          AppCodeBundle.message("execution.app.extension.label.today.widget"),
                          true,
                          "")
    }
    else if (ApplicationExtensionsSetupManager.isMessagesExtensionType(extensionTypeId)) {
      HostApplicationInfo("com.apple.MobileSMS", AppCodeBundle.message("execution.app.extension.label.messages"), false, "")
    }
    else {
      null
    }
  }
}
