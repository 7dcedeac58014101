/*
 * Builds the windows for each step of handling a vcpkg package manager: a dialog to create one for
 * a project, dialogs to edit or remove a given one, and its tool-window content. Every call makes
 * a new object, and nothing is kept between calls.
 */
package com.jetbrains.cidr.packagemanager.vcpkg

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.jetbrains.cidr.packagemanager.vcpkg.components.VcpkgPackageManagerContentWrap
import com.jetbrains.cidr.packagemanager.vcpkg.windows.EditVCPKGPackageManagerWindow
import com.jetbrains.cidr.packagemanager.vcpkg.windows.NewVCPKGPackageManagerWindow
import com.jetbrains.cidr.packagemanager.vcpkg.windows.RemoveVcpkgPackageManagerWindow

/**
 * The windows of the vcpkg package manager type: adding, editing and removing a package manager,
 * and its content in the tool window.
 */
class VcpkgPackageManagerTypeRenderer {
  /**
   * Only builds the dialog; the caller decides when to show it.
   */
  fun createConfigurator(project: Project): DialogWrapper = NewVCPKGPackageManagerWindow(project)

  fun createEditor(project: Project, packageManager: VCPKGPackageManager): DialogWrapper = EditVCPKGPackageManagerWindow(project, packageManager)

  fun createRemover(project: Project, packageManager: VCPKGPackageManager): DialogWrapper = RemoveVcpkgPackageManagerWindow(project, packageManager)

  /**
   * Takes the package manager before the project, unlike the dialogs above.
   */
  internal fun createPackageManagerContent(project: Project, packageManager: VCPKGPackageManager): VcpkgPackageManagerContentWrap =
    VcpkgPackageManagerContentWrap(packageManager, project)
}
