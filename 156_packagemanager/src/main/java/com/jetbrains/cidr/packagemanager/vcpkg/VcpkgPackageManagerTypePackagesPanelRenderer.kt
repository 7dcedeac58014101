/*
 * Renders one vcpkg package manager entry in the tool window list: its name, a grayed mode label,
 * an icon and, in some cases, a tooltip. The look depends on how many of the project's profiles
 * are linked to this manager's path. If all are linked, the entry is shown normally. If none are
 * linked, it is grayed out with a disabled icon. A mix adds a grayed summary of which profiles use
 * it.
 */
package com.jetbrains.cidr.packagemanager.vcpkg

import com.intellij.ide.nls.NlsMessages
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.IconLoader
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.cidr.packagemanager.PackageManagerIcons
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.utils.PackageManagerUtils
import com.jetbrains.cidr.packagemanager.vcpkg.manifest.VcpkgManifestManager
import com.jetbrains.cidr.packagemanager.vcpkg.service.ManifestVcpkgService

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class VcpkgPackageManagerTypePackagesPanelRenderer {
  /**
   * Shows classic mode when the manifest manager holds no package set, and manifest mode
   * otherwise.
   */
  private fun getModeTest(vcpkgManifestManager: VcpkgManifestManager) =
    if (vcpkgManifestManager.packages.get() == null) {
      PackageManagerBundle.message("vcpkg.toolwindow.mode.classic")
    } else {
      PackageManagerBundle.message("vcpkg.toolwindow.mode.manifest")
    }

  fun renderListPackageManager(project: Project, packageManager: VCPKGPackageManager, simpleColoredComponent: SimpleColoredComponent) {
    val manifestManager = ManifestVcpkgService.getInstance(project).manifestManager
    val profilesInfo = PackageManagerUtils.getProfilesWithLinkedPackageManagers(project, packageManager.path)
    // This test runs first, so an empty profile list, for which both all() checks are true,
    // renders as fully linked.
    if (profilesInfo.all { it.isLinked }) {
      simpleColoredComponent.append(packageManager.name)
      simpleColoredComponent.append(" ", SimpleTextAttributes.GRAYED_ATTRIBUTES)
      simpleColoredComponent.append(getModeTest(manifestManager), SimpleTextAttributes.GRAYED_ATTRIBUTES)
      simpleColoredComponent.icon = PackageManagerIcons.Vcpkg
    } else if (profilesInfo.all { !it.isLinked }) {
      simpleColoredComponent.append(packageManager.name, SimpleTextAttributes.GRAYED_ATTRIBUTES)
      simpleColoredComponent.append(" ", SimpleTextAttributes.GRAYED_ATTRIBUTES)
      simpleColoredComponent.append(getModeTest(manifestManager), SimpleTextAttributes.GRAYED_ATTRIBUTES)
      simpleColoredComponent.icon = IconLoader.getDisabledIcon(PackageManagerIcons.Vcpkg)
      simpleColoredComponent.toolTipText = PackageManagerBundle.message("toolwindow.left.panel.tooltip.on.empty")
    } else {
      simpleColoredComponent.append(packageManager.name)
      simpleColoredComponent.append(" ", SimpleTextAttributes.GRAYED_ATTRIBUTES)
      simpleColoredComponent.append(getModeTest(manifestManager), SimpleTextAttributes.GRAYED_ATTRIBUTES)
      simpleColoredComponent.append(" | ", SimpleTextAttributes.GRAYED_ATTRIBUTES)
      // Mixed case, with at least one linked and one unlinked profile. A single linked profile is
      // named inline. If 2 of 3 are linked, the counted message gets 2 and 3, and the tooltip
      // lists both quoted names.
      val count = profilesInfo.count { it.isLinked }
      if (count == 1) {
        simpleColoredComponent.append(PackageManagerBundle.message("toolwindow.left.panel.linked.to.single", profilesInfo.first { it.isLinked }.profile.displayName), SimpleTextAttributes.GRAYED_ATTRIBUTES)
      } else {
        simpleColoredComponent.append(PackageManagerBundle.message("toolwindow.left.panel.linked.to", count, profilesInfo.size), SimpleTextAttributes.GRAYED_ATTRIBUTES)
        val linkedNames = profilesInfo.filter { it.isLinked }.map { "\"" + it.profile.displayName + "\"" }
        simpleColoredComponent.toolTipText = PackageManagerBundle.message("toolwindow.left.panel.tooltip", NlsMessages.formatAndList(linkedNames))
      }
      simpleColoredComponent.icon = PackageManagerIcons.Vcpkg
    }
  }
}
