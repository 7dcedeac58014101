/*
 * Adapts the vcpkg model service to the generic PackageManagerType contract, so shared tool window
 * code can list, add and remove vcpkg package managers and get the vcpkg renderers and actions
 * creator. Each add and remove passes through assertIsVcpkgPackageManager, which narrows a generic
 * PackageManager to VCPKGPackageManager before it reaches the service.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.type

import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.fus.PackageManagerCollector
import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.PackageManagerType
import com.jetbrains.cidr.packagemanager.packagemanager.manager.toolwindow.PackageManager
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.service.VcpkgPackageManagerModelService

class VcpkgPackageManagerType : PackageManagerType {
  override val name: String = PackageManagerBundle.message("vcpkg.name")
  override val namePlural: String = PackageManagerBundle.message("vcpkg.name.plural")

  /**
   * Copies the live set into a list, so the returned list does not change with later add or remove
   * calls.
   */
  override fun getPackageManagers(): List<PackageManager> = VcpkgPackageManagerModelService.getInstance().getPackages().toList()

  override fun addPackageManager(packageManager: PackageManager) = VcpkgPackageManagerModelService.getInstance().add(packageManager.assertIsVcpkgPackageManager())

  override fun removePackageManager(packageManager: PackageManager) {
    VcpkgPackageManagerModelService.getInstance().remove(packageManager.assertIsVcpkgPackageManager())
    // The removal is counted in usage statistics after the service call, whether or not the set
    // held the entry.
    PackageManagerCollector.countOfRemoveVCPKG.log()
  }

  override val dialogRenderer: PackageManagerType.PackageManagerTypeRenderer = VcpkgPackageManagerTypeRenderer()

  override val packagesPanelRenderer: PackageManagerType.PackageManagerTypePackagesPanelRenderer = VcpkgPackageManagerTypePackagesPanelRenderer()

  override val actionsCreator: PackageManagerType.PackageManagerTypeActionsCreator = VcpkgPackageManagerTypeActionsCreator()

  companion object {
    // When given any other PackageManager implementation, require throws IllegalArgumentException
    // with a message naming the actual class.
    internal fun PackageManager.assertIsVcpkgPackageManager(): VCPKGPackageManager {
      require(this is VCPKGPackageManager) {
        "The package manager type ($name) does not match the package manager (${this::class.java.name})"
      }
      return this
    }
  }
}
