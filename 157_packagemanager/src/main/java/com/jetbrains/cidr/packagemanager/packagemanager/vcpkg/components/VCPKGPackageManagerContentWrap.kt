/*
 * Shows a placeholder text panel while vcpkg is checked or installed, then swaps in either a
 * working package manager content panel or an error panel. The constructor picks the first
 * placeholder from PanelInitStatus, and WITH_CHECK also starts a background isInstalled check at
 * once. installPackageManager builds a clone-then-bootstrap task and leaves starting it to the
 * caller. Both flows end in onSuccessfulInstall or onBadInstall, which replace the center
 * component on the UI thread. Actions queued with afterContentCreated run on each newly created
 * content.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.calling.CallerEngineBackgroundTask
import com.jetbrains.cidr.packagemanager.calling.VcpkgExecutionFail
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.action.FullErrorOutputView
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.service.VCPKGProjectSettings
import java.util.LinkedList
import org.jetbrains.annotations.TestOnly

/**
 * Wraps [VCPKGPackageManagerContent] in it, so the component can have fast and correct loading
 * Mechanism of work:
 * - 1. Starts panel is created
 * - 2. Check is run is invoked
 * - 2.1. If check failed show bad manager panel
 * - 2.2. If check successful shows successful panel and creates [successfulContent]
 */
class VCPKGPackageManagerContentWrap(
  private val packageManager: VCPKGPackageManager,
  private val project: Project,
  withCheck: PanelInitStatus,
) : BorderLayoutPanel(),
  Disposable.Default {
  var successfulContent: VCPKGPackageManagerContent? = null

  /**
   * Listeners that are executed in the order they were added,
   * once [successfulContent] is created
   */
  val listener: LinkedList<(VCPKGPackageManagerContent) -> Unit> = LinkedList()

  /**
   * Get listener that works after [successfulContent] created or instantly if already created
   * Use it to perform actions with it
   */
  fun afterContentCreated(action: (VCPKGPackageManagerContent) -> Unit) {
    (successfulContent?.also(action) ?: run { listener.add(action) })
  }

  /**
   * INSTALL_LATER shows a waiting text and starts no task, so the caller must run
   * installPackageManager; WITH_CHECK starts the install check from the constructor.
   */
  enum class PanelInitStatus {
    INSTALL_LATER,
    WITH_CHECK,
  }

  private fun getBadManagerPanel(): DialogPanel {
    return VCPKGPackageManagerContentUtils.getPanelWithCentralText(
      PackageManagerBundle.message("label.error.when.checking.package.manager.make.sure.path.correct.cloned.repository.lies.there.that.it.was.bootstrap")
    )
  }

  private fun getStartPanel(): DialogPanel {
    return VCPKGPackageManagerContentUtils.getPanelWithCentralText(
      PackageManagerBundle.message("label.checking.correctness.package.manager")
    )
  }

  private fun getSuccessfulPanel(): VCPKGPackageManagerContent {
    // A repeated successful install disposes the previous content before it is replaced;
    // registering the new one under this wrap ties its lifetime to the wrap.
    successfulContent?.let { Disposer.dispose(it) }
    val newGoodContent = VCPKGPackageManagerContent(packageManager, project)
    successfulContent = newGoodContent
    Disposer.register(this, newGoodContent)

    // The listener list is never cleared, so every later successful install runs all queued
    // actions again, in insertion order, on the new content, and always before
    // startPackageManager.
    for (oneListener in listener) {
      oneListener(newGoodContent)
    }
    // startPackageManager returns a function, and the second pair of parentheses invokes it
    // immediately.
    newGoodContent.startPackageManager()()
    return newGoodContent
  }

  private fun getInstallingPanel(): DialogPanel {
    return VCPKGPackageManagerContentUtils.getPanelWithCentralText(
      PackageManagerBundle.message("wait.until.install.package.manager")
    )
  }

  private fun onBadInstall() {
    // Swing components are changed on the event dispatch thread, so the swap is posted there;
    // removeAll drops whichever placeholder or earlier panel is showing.
    invokeLater {
      removeAll()
      addToCenter(getBadManagerPanel())
    }
  }

  private fun onSuccessfulInstall() {
    invokeLater {
      removeAll()
      addToCenter(getSuccessfulPanel())
    }
  }

  /**
   * Returns the task unstarted, unlike the constructor's check, which calls invoke itself.
   * Bootstrap is chained after the git clone with plus, each step's failure is rewrapped with a
   * step-specific message while keeping the full output, and the final result is discarded to
   * Unit.
   */
  fun installPackageManager(): CallerEngineBackgroundTask<Unit> {
    return CallerEngineBackgroundTask(
      PackageManagerBundle.message("vcpkg.toolwindow.task.install.vcpkg"),
      { indicator ->
        packageManager
          .gitCloneRepository(
            indicator,
            packageManager.createExecutor(project).runner(indicator)
          )
          .withTransformProblem { current ->
            VcpkgExecutionFail(
              PackageManagerBundle.message("vcpkg.toolwindow.task.git.clone.failed", current.shortError),
              current.fullOutput
            )
          }
          .plus {
            // Each step gets its own executor runner bound to the same progress indicator.
            packageManager
              .bootstrapManager(
                indicator,
                packageManager.createExecutor(project).runner(indicator)
              )
              .withTransformProblem { current ->
                VcpkgExecutionFail(
                  PackageManagerBundle.message("vcpkg.toolwindow.task.bootstrap.failed", current.shortError),
                  current.fullOutput
                )
              }
          }
          .withTransformResult { /* replace with unit */ }
      },
      project
    )
      .addSuccessfulChainLink {
        onSuccessfulInstall()
      }
      .addFailedChainLink {
        onBadInstall()
      }
      .addSuccessfullyChainNotification(
        {
          PackageManagerBundle.message("vcpkg.toolwindow.task.clone.and.bootstrap.successful")
        }
      )
      .addFailedChainNotification(
        { it.problem!!.shortError },
        partNotificationModifier = { status, notification ->
          status.executionId?.let { notification.addAction(FullErrorOutputView.FullErrorOutputViewAction(packageManager.name, it, project)) }
        }
      )
  }

  /**
   * Only a success link is attached here, so a failing testInstall leaves the installing
   * placeholder showing and posts no notification.
   */
  @TestOnly
  fun testInstallPackageManager(): CallerEngineBackgroundTask<Unit> {
    return CallerEngineBackgroundTask(
      PackageManagerBundle.message("vcpkg.toolwindow.task.install.vcpkg"),
      { packageManager.testInstall() },
      project
    )
      .addSuccessfulChainLink {
        onSuccessfulInstall()
      }
  }

  init {
    when (withCheck) {
      PanelInitStatus.INSTALL_LATER -> {
        addToCenter(getInstallingPanel())
      }
      PanelInitStatus.WITH_CHECK -> {
        addToCenter(getStartPanel())

        // Shows the checking placeholder first, and the task's callbacks then decide which panel
        // replaces it.
        CallerEngineBackgroundTask(
          PackageManagerBundle.message("progress.title.checking.for.install"),
          { indicator ->
            packageManager.isInstalled(packageManager.createExecutor(project).runner(indicator))
          },
          project
        ).addSuccessfulChainLink {
            // The check counts as passed only when the result is exactly true, so both false and
            // null lead to the error panel.
            if(it.result != true) {
              onBadInstall()
            }
            else {
              onSuccessfulInstall()
              if (VCPKGProjectSettings.getInstance(project).isAutomaticCheckingOnLaunch) {
                // If the content already exists when this runs, checkForUpdates starts at once;
                // otherwise it waits in the listener list until getSuccessfulPanel creates the
                // content.
                invokeLater {
                  afterContentCreated { content -> content.checkForUpdates() }
                }
              }
            }
          }
          .addFailedChainNotification(
            { it.problem!!.shortError },
            partNotificationModifier = { status, notification ->
              status.executionId?.let { notification.addAction(FullErrorOutputView.FullErrorOutputViewAction(packageManager.name, it, project)) }
            }
          )
          .addFailedChainLink {
            // A failed result and a thrown exception (next link) both end on the error panel, so
            // the checking placeholder never stays on screen.
            onBadInstall()
          }
          .setExceptionChain {
            onBadInstall()
          }.invoke()
      }
    }
  }
}
