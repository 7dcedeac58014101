/*
 * Checks in the background whether each CMake profile's recorded environment state still matches
 * the machine, and warns with a reload offer when it doesn't. run walks the workspace model's
 * configurations, skips profiles with reported problems, and passes each to checkProfile.
 * checkProfile checks compilers first, then, for Xcode state on macOS, the SDK root and the
 * xcode-select path; the first non-OK CheckResult ends the scan. One shared disposable links the
 * running indicator, the delayed notification and its expiry, so disposing it cancels or withdraws
 * whatever is still pending.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Ref
import com.intellij.util.Alarm
import com.intellij.util.IncorrectOperationException
import com.jetbrains.cidr.cpp.CLionCMakeBundle
import com.jetbrains.cidr.cpp.cmake.model.CMakeEnvironmentState
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.toolchains.CidrToolsUtil
import com.jetbrains.cidr.toolchains.OSType
import java.nio.file.LinkOption
import kotlin.io.path.notExists
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class CMakeEnvironmentStateTask(project: Project, val workspace: CMakeWorkspace)
  : Task.Backgroundable(project, CLionCMakeBundle.message("cmake.environment.state.checker.progress")) {

  @Volatile
  var progressIndicator: ProgressIndicator? = null
  /**
   * Child of the project, disposed by cancel, by onFinished when no notification is pending, or by
   * the notification expiring.
   */
  private val cancellationDisposable: Disposable = Disposer.newDisposable(project, "CMakeEnvironmentStateTask")
  /**
   * Set before the alarm is queued so onFinished keeps the disposable alive for the delayed
   * notification.
   */
  @Volatile
  private var notificationScheduled = false

  /**
   * Filled by the first checkXcodeSelectPath call, so the xcode-select lookup runs at most once
   * per task, however many profiles are checked.
   */
  private var xcodeSelectPath : Ref<String?>? = null // null - not initialized, Ref(null) - xcode-select not found

  override fun run(indicator: ProgressIndicator) {
    // Disposing cancellationDisposable, through cancel(), on completion or with the project, cancels this run's
    // indicator if it is still running.
    Disposer.register(cancellationDisposable, object: Disposable{
      override fun dispose() {
        if(indicator.isRunning) {
          indicator.cancel()
        }
      }
    })

    val project = project
    // Publishes this task as the project's current one so other code can reach it through the
    // tracker.
    project.service<CMakeEnvironmentStateTaskTracker>().task.set(this)
    progressIndicator = indicator

    CMakeEnvironmentStateChecker.LOG.debug("Checking environment state...")

    // Without a loaded model there is no recorded state to compare against.
    val model = workspace.model ?: return
    val profileInfos = workspace.profileInfos

    for (configurationData in model.configurationData) {
      val environmentState = configurationData.environmentState ?: continue

      val profileName = configurationData.profileName

      val info = profileInfos.firstOrNull { it.profile.name == profileName } ?: continue
      // Profiles that already report problems are left to that reporting; the !! below relies on
      // such profiles being skipped.
      if (info.environmentAndCMakeProblems.hasProblems()) {
        continue
      }

      val environment = info.environment!!
      val checkResult = checkProfile(environment, environmentState)
      if (checkResult != OK) {
        CMakeEnvironmentStateChecker.LOG.info("Environment change detected for profile $profileName: $checkResult")
        showReloadNotification(checkResult, workspace)
        // Stops at the first detected change, so a run raises at most one notification.
        return
      }

      indicator.checkCanceled()
    }
  }

  internal fun cancel() {
    Disposer.dispose(cancellationDisposable)
  }

  override fun onFinished() {
    // When a notification is pending, its expiry disposes the disposable instead.
    if (!notificationScheduled) {
      Disposer.dispose(cancellationDisposable)
    }
  }

  fun checkProfile(environment: CPPEnvironment, environmentState: CMakeEnvironmentState): CheckResult {
    val compilerCheck = checkCompilers(environment, environmentState.compilers)
    if (compilerCheck != OK) {
      return compilerCheck
    }

    progressIndicator?.checkCanceled()

    // Xcode checks apply only to state recorded for Xcode on a macOS host.
    if (environmentState.isXcode && environment.hostMachine.osType == OSType.MAC) {
      val xcodeCheck = checkXcode(environment, environmentState.osxRoot, environmentState.xcodeSelectPath)
      if (xcodeCheck != OK) {
        return xcodeCheck
      }
    }

    return OK
  }

  private fun checkCompilers(environment: CPPEnvironment, compilers: List<String>): CheckResult {
    // Compiler paths are not checked on remote hosts; they count as OK.
    if (environment.hostMachine.isRemote) {
      return OK
    }

    // The set drops duplicates, so a compiler path listed twice is checked only once.
    for (compiler in compilers.toSet()) {
      if (environment.hostMachine.getPath(compiler).notExists()) {
        return CompilerNotFound(compiler)
      }

      progressIndicator?.checkCanceled()
    }

    return OK
  }

  private fun checkXcode(environment: CPPEnvironment, osxRoot: String?, xcodeSelectPath: String?): CheckResult {
    if (osxRoot != null) {
      val osxRootCheck = checkOsxRoot(environment, osxRoot)
      if (osxRootCheck != OK) {
        return osxRootCheck
      }
    }

    progressIndicator?.checkCanceled()

    if (xcodeSelectPath != null) {
      val xcodeSelectCheck = checkXcodeSelectPath(environment, xcodeSelectPath)
      if (xcodeSelectCheck != OK) {
        return xcodeSelectCheck
      }
    }

    return OK
  }

  private fun checkOsxRoot(environment: CPPEnvironment, osxRoot: String): CheckResult {
    // With NOFOLLOW_LINKS, a symlink counts as present even if its target is gone.
    if (environment.hostMachine.getPath(osxRoot).notExists(LinkOption.NOFOLLOW_LINKS)) {
      return OsxRootNotFound(osxRoot)
    }

    return OK
  }

  private fun checkXcodeSelectPath(environment: CPPEnvironment, oldPath: String): CheckResult {
    if (xcodeSelectPath == null) {
      // A lookup that finds nothing is cached as Ref(null), so it is not retried.
      xcodeSelectPath = Ref(CidrToolsUtil.getXcodeSelect(environment as CidrToolEnvironment, progressIndicator)?.path)
      progressIndicator?.checkCanceled()
    }

    // If xcode-select can't be found now, this is treated as unchanged rather than reported.
    val newPath = xcodeSelectPath?.get() ?: return OK

    if (newPath != oldPath) {
      return XcodeSelectChanged(oldPath, newPath)
    }

    return OK
  }

  private fun showReloadNotification(checkResult: CheckResult, workspace: CMakeWorkspace) {
    notificationScheduled = true
    // Bound to cancellationDisposable, so a request still waiting when the disposable is disposed
    // never runs.
    val alarm = Alarm(Alarm.ThreadToUse.SWING_THREAD, cancellationDisposable)
    alarm.addRequest(object : Runnable {
      override fun run() {
        val title = CLionCMakeBundle.message("cmake.environment.state.checker.reload.notification.title")
        val checkDescription = when (checkResult) {
          // run never passes OK here; the branch exists because the when must cover every
          // CheckResult.
          OK -> return
          is XcodeSelectChanged -> CLionCMakeBundle.message("cmake.environment.state.checker.xcode.select.changed")
          is CompilerNotFound -> CLionCMakeBundle.message("cmake.environment.state.checker.compiler.not.found", checkResult.compiler)
          is OsxRootNotFound -> CLionCMakeBundle.message("cmake.environment.state.checker.osx.root.not.found", checkResult.osxRoot)
        }
        val content = CLionCMakeBundle.message("cmake.environment.state.checker.reload.notification.body") + " " + checkDescription
        // Clicking the action expires the notification, which in turn disposes the shared
        // disposable.
        val action = NotificationAction.createExpiring(CLionCMakeBundle.message("cmake.environment.state.checker.reload.notification.action")) { _, _ ->
          workspace.scheduleClearGeneratedFilesAndReload()
        }

        val notification = NotificationGroupManager.getInstance().getNotificationGroup(NOTIFICATION_GROUP)
          .createNotification(title, content, NotificationType.WARNING)
          .addAction(action)
        // Registering on an already disposed disposable throws IncorrectOperationException; the
        // task was cancelled, so nothing is shown.
        try {
          Disposer.register(cancellationDisposable, object : Disposable {
            override fun dispose() {
              notification.expire()
            }
          })
        }
        catch (ex: Exception) {
          if (ex is IncorrectOperationException) {
            return
          }
          else throw ex
        }

        // Expiry by any route releases the disposable, ending the link between this task and the
        // notification.
        notification.whenExpired { Disposer.dispose(cancellationDisposable) }

        // Skips showing it if the notification has already expired.
        if (!notification.isExpired) {
          notification.notify(workspace.project)
        }
      }
    }, 5000)
  }

  /**
   * The first non-OK result found by checkProfile decides the notification text.
   */
  sealed interface CheckResult
  object OK : CheckResult
  data class CompilerNotFound(val compiler: String) : CheckResult
  data class OsxRootNotFound(val osxRoot: String) : CheckResult
  data class XcodeSelectChanged(val oldPath: String, val newPath: String) : CheckResult

  companion object {
    /**
     * Group id used to look up the notification group; it must match a registered group.
     */
    const val NOTIFICATION_GROUP = "cmake-environment-state-notifications"
  }
}
