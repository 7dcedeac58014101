/*
 * Shows a confirmation dialog for removing a vcpkg package manager, with a checkbox that chooses
 * whether its files are deleted as well. On OK, the removal runs as a background engine task that
 * reads the checkbox value, and the optional callback fires only if that task succeeds. The
 * manager's console is removed on the EDT, and then the dialog closes.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.windows

import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.components.service
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.calling.CallerEngineBackgroundTask
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.vcpkg.service.PackageManagerConsolesService
import com.jetbrains.cidr.packagemanager.vcpkg.service.VcpkgPackageManagerModelService
import org.jetbrains.annotations.TestOnly

import javax.swing.JComponent

class RemoveVcpkgPackageManagerWindow(val project: Project, val packageManager: VCPKGPackageManager, private val afterRemove: (() -> Unit)? = null) : DialogWrapper(project) {
  /**
   * Bound to the checkbox and read once on OK; it starts false, so files are kept unless the user
   * ticks the box.
   */
  private var isSelect: ObservableMutableProperty<Boolean> = AtomicBooleanProperty(false)

  init {
    // DialogWrapper needs init() in the constructor to build the panel before the dialog can be
    // shown.
    init()
    title = PackageManagerBundle.message("remove.package.manager.window.name", packageManager.name)

  }

  override fun createCenterPanel(): JComponent {
    return panel {
      row {
        text(PackageManagerBundle.message("remove.package.manager.window.want.to.remove", packageManager.name))
      }
      row {
        checkBox(PackageManagerBundle.message("remove.package.manager.window.checkbox.delete.files")).bindSelected(isSelect)
      }
    }
  }

  override fun doOKAction() {
    // The task is launched but not awaited, so the dialog closes while removal may still be
    // running.
    CallerEngineBackgroundTask.launchBackgroundEngineTask(
      VcpkgPackageManagerModelService.getInstance().remove(project, packageManager, isSelect.get()).onSuccess { afterRemove?.invoke() })

    // This is queued whatever the outcome of the background removal.
    runInEdt {
      project.service<PackageManagerConsolesService>().removeConsole(packageManager)
    }
    super.doOKAction()
  }

  @TestOnly
  fun testRemove(isRemove: Boolean) {
    // Sets the checkbox state directly so tests can drive the same OK path without touching the
    // UI.
    isSelect.set(isRemove)
    doOKAction()
  }

}
