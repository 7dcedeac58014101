/*
 * Confirmation dialog that removes one vcpkg package manager from the project. The base dialog's
 * OK action calls removePackageManager, which clears toolchains and unregisters the manager. It
 * may then delete the manager's files at pathOfPackageManager. Finally afterRemoveEdt closes the
 * manager's console on the UI thread.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.windows

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.PackageManagersHolder
import com.jetbrains.cidr.packagemanager.packagemanager.manager.service.PackageManagerService
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.utils.PackageManagerUtils

import org.jetbrains.annotations.TestOnly

import java.nio.file.Path

class RemoveVCPKGPackageManagerWindow(
  project: Project,
  val packageManager: VCPKGPackageManager,
  afterOperation: (() -> Unit)? = null
) : RemoveVCPKGPackageManagerAbstract(project, packageManager.name, afterOperation) {
  override fun removePackageManager() {
    // Collects the profiles whose package manager is any vcpkg manager; the check below narrows
    // them to this instance.
    val toRemoves =
      PackageManagerUtils.getProfilesPackageManagerWithLocks(
        project
      ) { it is VCPKGPackageManager }
    // Profiles that use this package manager lose their active toolchain
    toRemoves.forEach {
      if (it.packageManager == packageManager) {
        PackageManagerUtils.setActiveToolchain(project, it.profile, null)
      }
    }
    // Unregistering happens only after the matching profiles have had their toolchain cleared.
    PackageManagersHolder.removePackageManager(project, packageManager)
  }

  override val pathOfPackageManager: Path
    get() = packageManager.path

  override fun afterRemoveEdt() {
    project.service<PackageManagerService>().removeConsole(packageManager.name)
  }

  @TestOnly
  fun testRemove(isRemove: Boolean) {
    // Setting the checkbox property to true also makes the OK action delete the files from disk.
    isSelect.set(isRemove)
    doOKAction()
  }
}
