/*
 * Base confirmation dialog that asks whether to also delete the package manager's files.
 * Subclasses supply the removal logic and the path. On OK, removal runs first, then the path is
 * either deleted in a queued background task or skipped. After that, afterRemoveEdt is scheduled
 * on the UI thread and the dialog closes.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.windows

import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.io.delete
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle

import java.nio.file.Path

import javax.swing.JComponent

abstract class RemoveVCPKGPackageManagerAbstract(
  val project: Project,
  val name: String,
  val afterRemove: (() -> Unit)? = null
) : DialogWrapper(project) {

  /**
   * Bound to the checkbox and false by default, so the files stay on disk unless the user ticks
   * it.
   */
  protected var isSelect: ObservableMutableProperty<Boolean> = AtomicBooleanProperty(false)

  init {
    // DialogWrapper.init builds the content through createCenterPanel, which reads the subclass's
    // pathOfPackageManager.
    init()
    title = PackageManagerBundle.message("remove.package.manager.window.name", name)
  }

  abstract fun removePackageManager()
  abstract val pathOfPackageManager: Path

  open fun afterRemoveEdt() = Unit

  override fun createCenterPanel(): JComponent {
    return panel {
      row {
        label(pathOfPackageManager.toString())
      }
      row {
        checkBox(PackageManagerBundle.message("remove.package.manager.window.checkbox.delete.files"))
          .bindSelected(isSelect)
      }
    }
  }

  override fun doOKAction() {
    removePackageManager()
    if (isSelect.get()) {
      // Deleting the files from disk may take a while, so it runs in the background
      object : Task.Backgroundable(
        project,
        PackageManagerBundle.message("remove.package.manager.window.task.remove.from.disk")
      ) {
        override fun run(indicator: ProgressIndicator) {
          pathOfPackageManager.delete(true)
          // In this branch the callback runs on the background task's thread after the deletion.
          // In the else branch it runs right away on the caller's thread.
          afterRemove?.invoke()
        }
      }.queue()
    } else {
      afterRemove?.invoke()
    }
    // Scheduled without waiting for the queued deletion, so this may run before the files are
    // gone.
    runInEdt {
      afterRemoveEdt()
    }
    super.doOKAction()
  }
}
