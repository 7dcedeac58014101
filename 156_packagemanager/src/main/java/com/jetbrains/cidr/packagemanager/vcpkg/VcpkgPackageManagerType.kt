/*
 * Single shared entry point for the vcpkg package manager type: its localized name, the current
 * managers taken from the model service, and one instance each of its renderers, actions creator
 * and problem finder.
 */
package com.jetbrains.cidr.packagemanager.vcpkg

import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.vcpkg.service.VcpkgPackageManagerModelService

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object VcpkgPackageManagerType {
  val name: String = PackageManagerBundle.message("vcpkg.name")

  /**
   * Returns a fresh copy on each call, not a live view of the service's packages.
   */
  fun getPackageManagers(): List<VCPKGPackageManager> = VcpkgPackageManagerModelService.getInstance().packages.toList()

  val dialogRenderer: VcpkgPackageManagerTypeRenderer
                        = VcpkgPackageManagerTypeRenderer()
  val packagesPanelRenderer: VcpkgPackageManagerTypePackagesPanelRenderer
                             = VcpkgPackageManagerTypePackagesPanelRenderer()
  val actionsCreator: VcpkgPackageManagerTypeActionsCreator
                      = VcpkgPackageManagerTypeActionsCreator()
  val problemSolver: VcpkgPackageManagerTypeProblemFinder
                      = VcpkgPackageManagerTypeProblemFinder()
}
