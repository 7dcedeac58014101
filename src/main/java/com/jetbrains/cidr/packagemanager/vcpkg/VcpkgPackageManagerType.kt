/*
 * Exposes the vcpkg package manager type as a single shared object bundling its display name, the
 * current list of vcpkg installations and the renderers, action factory and problem finder used by
 * the UI.
 */
package com.jetbrains.cidr.packagemanager.vcpkg

import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.vcpkg.service.VcpkgPackageManagerModelService
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object VcpkgPackageManagerType {
  val name: String = PackageManagerBundle.message("vcpkg.name")

  /**
   * Re-read from the model service on every access, returning a fresh snapshot list rather than a
   * live view.
   */
  val packageManagers: List<VCPKGPackageManager>
    get() = VcpkgPackageManagerModelService.getInstance().packages.toList()

  val dialogRenderer: VcpkgPackageManagerTypeRenderer = VcpkgPackageManagerTypeRenderer()

  val packagesPanelRenderer: VcpkgPackageManagerTypePackagesPanelRenderer = VcpkgPackageManagerTypePackagesPanelRenderer()

  val actionsCreator: VcpkgPackageManagerTypeActionsCreator = VcpkgPackageManagerTypeActionsCreator()

  internal val problemSolver = VcpkgPackageManagerTypeProblemFinder()
}
