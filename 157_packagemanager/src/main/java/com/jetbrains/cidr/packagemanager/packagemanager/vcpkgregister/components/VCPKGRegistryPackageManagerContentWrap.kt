/*
 * Builds a VCPKGRegistryPackageManagerContent for a project once the package manager is usable. It
 * gets there either by running the install as a background task or by first checking whether the
 * package manager is installed. Each outcome goes through getSuccessful or getError, which set
 * state and then run the queued callbacks. Callers register with afterSuccessfulComplete or
 * afterComplete: callbacks added before an outcome wait in a queue, and callbacks added after it
 * run at once.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkgregister.components

import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.calling.CallerEngineBackgroundTask
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkgregister.VCPKGRegistryPackageManager
import com.jetbrains.cidr.packagemanager.utils.PackageManagerUtils
import java.util.LinkedList

class VCPKGRegistryPackageManagerContentWrap(
  private val project : Project,
  val vcpkgRegistryPackageManager : VCPKGRegistryPackageManager,
  withCheck: PanelInitStatus
) {
  /**
   * Stays Init until getSuccessful or getError runs; afterComplete queues callbacks only while it
   * is Init.
   */
  var state : PanelState = PanelState.Init

  var successfulContent : VCPKGRegistryPackageManagerContent? = null

  private val listenerSuccesful : LinkedList<(VCPKGRegistryPackageManagerContent) -> Unit> = LinkedList()
  private val listenerComplete : LinkedList<(VCPKGRegistryPackageManagerContentWrap) -> Unit> = LinkedList()

  init {
    when (withCheck) {
      // Starts the install task immediately; a successful install leads to getSuccessful.
      PanelInitStatus.INSTALL_LATER -> install().invoke()

      PanelInitStatus.WITH_CHECK -> CallerEngineBackgroundTask(
        PackageManagerBundle.message("progress.title.checking.for.install"),
        { vcpkgRegistryPackageManager.isInstalled() },
        project
      )
        .addSuccessfulChainLink {
          // Any result other than true, including null, is treated as not installed and goes to
          // getError.
          if (it.result != true) { getError(PackageManagerBundle.message("vcpkg.registry.task.check.for.install.failed")) }
          else { getSuccessful() }
        }
        .addFailedChainLink {
          getError(it.problem!!.shortError)
        }
        .setExceptionChain {
          getError(it.localizedMessage)
        }()
    }
  }

  fun afterSuccessfulComplete(action : (VCPKGRegistryPackageManagerContent) -> Unit) {
    // Once content exists, the action runs right away instead of being queued.
    if (successfulContent != null) action(successfulContent!!)
    else listenerSuccesful.add(action)
  }

  fun afterComplete(action : (VCPKGRegistryPackageManagerContentWrap) -> Unit) {
    if (state !is PanelState.Init) action(this)
    else listenerComplete.add(action)
  }

  private fun getSuccessful(): VCPKGRegistryPackageManagerContent {
    val content = VCPKGRegistryPackageManagerContent(vcpkgRegistryPackageManager, project)
    // The content is started before the state changes, so listeners receive an already started
    // instance.
    content.startPackageManager()
    state = PanelState.Successful
    successfulContent = content
    // Popping drains the queue, so each listener runs once, and success listeners run before
    // complete listeners.
    while (listenerSuccesful.isNotEmpty()) {
      listenerSuccesful.pop()(successfulContent!!)
    }
    while (listenerComplete.isNotEmpty()) {
      listenerComplete.pop()(this)
    }
    return content
  }

  private fun getError(error : String) {
    state = PanelState.Error(error)
    // The notification shows a fixed install-failure message, and the specific error text is kept
    // only in state.
    PackageManagerUtils.makeNotification(project, PackageManagerBundle.message("vcpkg.registry.task.install.package.manager.failed"), NotificationType.ERROR)
    while (listenerComplete.isNotEmpty()) {
      listenerComplete.pop()(this)
    }
  }

  /**
   * Returns the task without running it, so the caller must invoke it; a successful install shows
   * an information notification and then builds the content.
   */
  fun install() : CallerEngineBackgroundTask<Boolean> =
    CallerEngineBackgroundTask(
        PackageManagerBundle.message("vcpkg.registry.task.install.package.manager"),
        { vcpkgRegistryPackageManager.install() },
        project
      )
        .addSuccessfullyChainNotification({ PackageManagerBundle.message("vcpkg.registry.task.install.package.manager.successful") }, NotificationType.INFORMATION)
        .addSuccessfulChainLink {
          getSuccessful()
        }
        .addFailedChainLink {
          getError(it.problem!!.shortError)
        }

  enum class PanelInitStatus{
        INSTALL_LATER,
        WITH_CHECK
  }

  /**
   * Error carries the message passed to getError.
   */
  sealed class PanelState{
    object Init : PanelState()
    object Successful : PanelState()
    class Error (val error : String) : PanelState()
  }
}
