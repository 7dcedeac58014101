/*
 * Collects LLVM coverage profiles from AppCode configurations that run on a device. isEnabledFor
 * turns the extension on only for coverage runs whose active execution target resolves to a device
 * destination. patchCommandLine first stores a raw-profile path, under the app's home directory,
 * in the context. attachToProcess then waits for the process to end and, in a non-cancellable
 * background task, downloads the on-device profile next to the provider's profdata file. That
 * download step overwrites the same context entry, so RAW_PROFILE_KEY ends up naming the
 * downloaded local copy.
 */
package com.jetbrains.cidr.execution.coverage

import com.intellij.coverage.CoverageRunnerData
import com.intellij.execution.ExecutionTargetManager
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.progress.PerformInBackgroundOption
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.TaskInfo
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator
import com.intellij.openapi.util.Key
import com.jetbrains.cidr.execution.AppCodeExecutionTarget
import com.jetbrains.cidr.execution.AppCodeRunConfiguration
import com.jetbrains.cidr.execution.BuildDestination
import com.jetbrains.cidr.execution.CidrRunConfiguration
import com.jetbrains.cidr.execution.CidrRunConfigurationExtensionBase
import com.jetbrains.cidr.execution.ConfigurationExtensionContext
import com.jetbrains.cidr.execution.coverage.llvm.LLVMCoverageComposer
import com.jetbrains.cidr.execution.deviceSupport.AMDeviceUtil
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File
import kotlin.jvm.JvmField
import org.jetbrains.annotations.NonNls

class AppCodeCoverageDeviceExtension : CidrRunConfigurationExtensionBase() {
  override fun isApplicableFor(configuration: CidrRunConfiguration<*, *>): Boolean {
    return configuration is AppCodeRunConfiguration
  }

  override fun isEnabledFor(applicableConfiguration: CidrRunConfiguration<*, *>,
                            environment: CidrToolEnvironment,
                            runnerSettings: RunnerSettings?): Boolean {
    // Runs without coverage settings never get this extension. With coverage settings it still
    // returns false when there is no active destination or platform, because the elvis operator
    // falls back to false.
    if (runnerSettings !is CoverageRunnerData) return false
    return getDestination(applicableConfiguration)?.platform?.isDevice ?: false
  }

  /**
   * The destination is resolved from the project's active execution target on every call, so it
   * follows whichever target is selected at that moment.
   */
  private fun getDestination(configuration: CidrRunConfiguration<*, *>): BuildDestination? =
    AppCodeExecutionTarget.getDestination(ExecutionTargetManager.getActiveTarget(configuration.project))

  override fun patchCommandLine(configuration: CidrRunConfiguration<*, *>,
                                runnerSettings: RunnerSettings?,
                                environment: CidrToolEnvironment,
                                cmdLine: GeneralCommandLine,
                                runnerId: String,
                                context: ConfigurationExtensionContext) {
    // The on-device profile path is resolved beneath the home directory read from the command
    // line's app environment. The resulting local path is the initial raw-profile location.
    val localProfilePath = File(AMDeviceUtil.getHomeDirFromAppEnvironment(cmdLine), PROFILE_PATH_ON_DEVICE)
    context.putUserData(LLVMCoverageComposer.RAW_PROFILE_KEY, localProfilePath.path)
  }

  override fun attachToProcess(configuration: CidrRunConfiguration<*, *>,
                               handler: ProcessHandler,
                               environment: CidrToolEnvironment,
                               runnerSettings: RunnerSettings?,
                               runnerId: String,
                               context: ConfigurationExtensionContext) {
    // The !! assumes a destination exists, which isEnabledFor already required; if the active
    // target has since changed to one without a destination, this throws.
    val dest = getDestination(configuration)!!
    val device = dest.device
    // Without a device there is nothing to download, so no listener is attached and the run
    // continues without collecting a profile.
    if (device == null) {
      cidrCoverageLog.error("Failed to get device for destination $dest")
      return
    }
    handler.addProcessListener(object: ProcessAdapter() {
      override fun processTerminated(event: ProcessEvent) {
        val task = Runnable {
          // The bundle ID is read only at termination, so it has to be in the context by then. If
          // it is absent, an error is logged and the download is skipped.
          val bundleId = context.getUserData(BUNDLE_ID_KEY)
          if (bundleId == null) {
            cidrCoverageLog.error("Unknown bundle ID for configuration $configuration ($dest)")
            return@Runnable
          }
          val coverageDataFileProvider = CidrCoverageDataFileProvider.getInstance(configuration, "llvm-cov")!!
          val profdataPath = File(coverageDataFileProvider.getLocalCoverageDataPath(configuration)!!)
          val profdataDir = profdataPath.parentFile
          // Example: a configuration named MyApp whose profdata file lives in directory D gets its
          // raw profile at D/MyApp.profraw.
          val localProfile = File(profdataDir, configuration.name + ".profraw")
          // This is set before the download, so it replaces the home-directory path that
          // patchCommandLine stored earlier.
          context.putUserData(LLVMCoverageComposer.RAW_PROFILE_KEY, localProfile.absolutePath)
          device.downloadFile(PROFILE_PATH_ON_DEVICE, localProfile.absolutePath, true, bundleId)
        }
        // The indicator is non-cancellable and always runs in the background, so the user cannot
        // abort the download partway.
        val progress = BackgroundableProcessIndicator(configuration.project, object: TaskInfo {
          override fun getTitle(): String = CidrCoverageBundle.message("coverage.download.progress")

          override fun isCancellable(): Boolean = false

          override fun getCancelText(): Nothing? = null

          override fun getCancelTooltipText(): Nothing? = null
        }, PerformInBackgroundOption.ALWAYS_BACKGROUND)
        // runProcess executes the task synchronously on the thread delivering the termination
        // event, with this indicator as its progress.
        ProgressManager.getInstance().runProcess(task, progress)
      }
    })
  }

  companion object {
    @NonNls
    private const val PROFILE_PATH_ON_DEVICE = "/tmp/coverage.profraw"
    @JvmField val BUNDLE_ID_KEY = Key<String>("APPCODE_COVERAGE_BUNDLE_ID")
  }
}
