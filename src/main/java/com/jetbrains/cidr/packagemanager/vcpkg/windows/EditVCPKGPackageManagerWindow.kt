/*
 * Shows a dialog for editing one existing vcpkg package manager, seeded from that manager's
 * current name, path, base URL, forced-binaries flag and profile links. The form fields are bound
 * to AtomicProperty values, and createProfileTable lets the user tick which profiles should use
 * this manager. On OK, the new name goes to the model service, the flag is written back, and each
 * profile whose ticked state differs from its current link is pointed at this manager's path or
 * cleared.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.windows

import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.utils.PackageManagerUtils
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.vcpkg.components.VcpkgPackageManagerContentUtils.Companion.createProfileTable
import com.jetbrains.cidr.packagemanager.vcpkg.service.VcpkgPackageManagerModelService
import javax.swing.JComponent

internal class EditVCPKGPackageManagerWindow(val project: Project, val packageManager: VCPKGPackageManager) : DialogWrapper(project) {
  val name: AtomicProperty<String> = AtomicProperty(packageManager.name)
  internal val localPathToPackageManager: AtomicProperty<String> = AtomicProperty(packageManager.path.toString())
  internal val urlOfOriginalPackageManager: AtomicProperty<String> = AtomicProperty(packageManager.baseUrl)
  /**
   * One entry per profile; the predicate only compares each candidate manager with the one being
   * edited, and doOKAction later checks each entry's packageManager against it.
   */
  private val profileGet = PackageManagerUtils.getProfilesPackageManagerWithLocks(project) {
    it == packageManager
  }
  /**
   * The flag is copied here, so the checkbox edits this copy and the manager only changes in
   * doOKAction.
   */
  internal val isForceUseSystemBinaries: AtomicProperty<Boolean> = AtomicProperty(packageManager.isForcedBundledNinjaCMake.get())
  // all known package managers except the one being edited
  internal val packageManagers: Set<VCPKGPackageManager> = VcpkgPackageManagerModelService.getInstance().packages - packageManager

  init {
    title = PackageManagerBundle.message("vcpkg.edit.package.manager.window.name")
    init()
  }

  override fun createCenterPanel(): JComponent = panel {
    row(PackageManagerBundle.message("vcpkg.add.new.package.manager.field.name")) {
      textField().bindText(name)
    }
    row(PackageManagerBundle.message("vcpkg.add.new.package.manager.field.url")) {
      textField().bindText(urlOfOriginalPackageManager)
    }
    row(PackageManagerBundle.message("vcpkg.add.new.package.manager.field.local.path")) {
      textField().bindText(localPathToPackageManager)
    }
    createProfileTable(project, profileGet)
    collapsibleGroup(PackageManagerBundle.message("vcpkg.edit.package.manager.advanced.settings")) {
      row {
        checkBox(PackageManagerBundle.message("vcpkg.edit.package.manager.force.use.system.binaries"))
          .bindSelected(isForceUseSystemBinaries)
      }
    }
  }

  /**
   * The superclass call comes first, then the model and profiles are updated from the property
   * values.
   */
  override fun doOKAction() {
    super.doOKAction()
    // The old name is read from packageManager itself, so the rename goes from the stored name to
    // whatever is in the name field.
    VcpkgPackageManagerModelService.getInstance().rename(packageManager, packageManager.name, name.get())
    packageManager.isForcedBundledNinjaCMake.set(isForceUseSystemBinaries.get())
    for (info in profileGet) {
      // only touch profiles whose selection differs from the current state
      if ((info.packageManager == packageManager) xor info.isAdd.get()) {
        // The absolute path is stored, so the profile does not depend on the working directory.
        val path = if (info.isAdd.get()) {
          packageManager.path.toAbsolutePath()
        } else {
          null
        }
        PackageManagerUtils.setActiveToolchain(project, info.profile, path)
      }
    }
  }
}
