/*
 * Runs the bundled prebuild tool for a workspace, scheme, configuration, SDK and architecture, and
 * reports whether it succeeded. prebuild suspends its caller while a backgroundable task runs
 * runPrebuild under a progress indicator, and cancelling the coroutine cancels that indicator.
 * runPrebuild builds the command line and framework search paths, waits for Swift remote
 * dependencies and runs the process with a time limit. It then tells the project's trackers that
 * the build finished. A test-only listener, kept as object state, is attached to each process
 * launched while it is set.
 */
package com.jetbrains.swift.codeinsight.highlighting

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.jetbrains.cidr.AppCodeBundle
import com.jetbrains.cidr.OCPathManager
import com.jetbrains.cidr.execution.CidrExecUtil
import com.jetbrains.cidr.execution.build.CidrBuild
import com.jetbrains.cidr.toolchains.CidrToolsUtil
import com.jetbrains.cidr.xcode.Xcode
import com.jetbrains.cidr.xcode.XcodeBuildFramework
import com.jetbrains.cidr.xcode.frameworks.ApplePlatform
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager
import com.jetbrains.cidr.xcode.model.XcodeProjectTrackers
import kotlinx.coroutines.suspendCancellableCoroutine
import org.jetbrains.annotations.TestOnly

object PrebuildService {
  /**
   * Set only through setPrebuildProcessListener; each later runPrebuild call attaches it to its
   * process handler when it is non-null.
   */
  private var myPrebuildProcessListener: ProcessListener? = null

  internal val LOG = Logger.getInstance(PrebuildService::class.java)

  suspend fun prebuild(info: PrebuildInfo): Boolean {
    return suspendCancellableCoroutine { continuation ->
      val task = object : Task.Backgroundable(info.project, AppCodeBundle.message("prebuild.progress")) {
        override fun run(indicator: ProgressIndicator) {
          // This is registered inside run, so cancelling the awaiting coroutine cancels the
          // indicator this task runs under, and the checkCanceled calls in runPrebuild then stop
          // it.
          continuation.invokeOnCancellation {
            indicator.cancel()
          }
          // runCatching wraps any exception, so a failure is rethrown in the suspended caller
          // instead of being lost on the background thread.
          continuation.resumeWith(runCatching {
            runPrebuild(info)
          })
        }
      }
      // Silent requests and headless runs get a plain ProgressIndicatorBase with no visible
      // progress; otherwise the task shows a backgroundable indicator.
      val indicator = when {
        info.silent || ApplicationManager.getApplication().isHeadlessEnvironment -> ProgressIndicatorBase()
        else -> BackgroundableProcessIndicator(task)
      }
      ProgressManager.getInstance().runProcessWithProgressAsynchronously(task, indicator)
    }
  }

  private fun runPrebuild(info: PrebuildInfo): Boolean {
    ProgressManager.checkCanceled()

    // The tool takes its inputs as positional arguments, so this order of arguments must stay as
    // it is.
    val cl = GeneralCommandLine(
      OCPathManager.getBinFile("prebuild").absolutePath,
      info.workspacePath,
      info.derivedDataPath,
      info.schemeName,
      info.buildConfigurationName,
      info.canonicalSdkName,
      info.arch,
      Xcode.getApplicationContentsSubFilePath("Frameworks"))

    // Verbose log-level flags are passed only when debug logging is on for this class.
    if (LOG.isDebugEnabled) {
      cl.addParameters("-IDEIndexingLogLevel", "100", "-IDERunContextManagerLogLevel", "100")
    }

    // DYLD_FRAMEWORK_PATH gets the macOS platform's developer frameworks appended first, if that
    // platform is found, and then Xcode's Frameworks and SharedFrameworks.
    AppleSdkManager.getInstance().findPlatformByType(ApplePlatform.Type.MACOS)?.also {
      CidrExecUtil.appendSearchPath(cl.environment, "DYLD_FRAMEWORK_PATH",
                                    it.getRootSubFilePath("Developer/Library/Frameworks"))
    }

    CidrExecUtil.appendSearchPath(cl.environment, "DYLD_FRAMEWORK_PATH",
                                  Xcode.getApplicationContentsSubFilePath("Frameworks")
    )
    CidrExecUtil.appendSearchPath(cl.environment, "DYLD_FRAMEWORK_PATH",
                                  Xcode.getApplicationContentsSubFilePath("SharedFrameworks")
    )

    Xcode.applySystemVersionCompat(cl)

    val cph = CapturingProcessHandler.Silent(cl)
    myPrebuildProcessListener?.let { cph.addProcessListener(it) }

    // The indicator may be null, which is why the calls on it below use safe calls.
    val progressIndicator = CidrToolsUtil.getProgressIndicator()

    // Wait for remote dependencies to complete before running prebuild
    XcodeBuildFramework.getInstance().waitForSwiftRemoteDependencies(info.project, progressIndicator)

    // The time limit is 600 * 1000 = 600000, ten minutes if read as milliseconds.
    val out = CidrToolsUtil.runProcess(cph, progressIndicator, 600 * 1000)
    progressIndicator?.checkCanceled()

    CidrToolsUtil.getProgressIndicator()?.also {
      it.isIndeterminate = false
      it.fraction = 1.0
    }

    val project = info.project
    val publisher = XcodeProjectTrackers.getInstance(project)
    // On failure the trackers are still told the build finished. A timeout is only logged as a
    // warning, while any other non-zero exit logs an error with the command line and stderr.
    if (out.exitCode != 0) {
      publisher.buildFinished()

      val message = "Error launching prebuild (timeout = " + out.isTimeout + "):\n" +
                    cl + "\n" +
                    out.stderr
      if (out.isTimeout) {
        LOG.warn(message)
      }
      else {
        LOG.error(message)
      }
      return false
    }

    // On success the temp dir, skipped when null, is refreshed first, and buildFinished is sent
    // only after that and only if the project is still not disposed.
    CidrBuild.refreshFiles(listOfNotNull(info.projectTempDir)) {
      if (!project.isDisposed) {
        publisher.buildFinished()
      }
    }

    LOG.debug(out.stderr)

    return true
  }

  @JvmStatic
  @TestOnly
  fun setPrebuildProcessListener(value: ProcessListener?) {
    myPrebuildProcessListener = value
  }
}
