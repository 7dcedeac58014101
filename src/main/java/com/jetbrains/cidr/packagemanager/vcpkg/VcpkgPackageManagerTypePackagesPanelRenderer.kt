/*
 * Draws one vcpkg installation as a list entry: its name, a greyed mode label, an icon and an
 * optional tooltip. How it looks depends on how many of the project's profiles are linked to the
 * installation's path. All linked gives a normal entry; none linked gives a fully greyed entry
 * with a disabled icon. A mix adds a linked-profile summary. The mode label comes from the
 * project's manifest manager, not from the installation itself.
 */
package com.jetbrains.cidr.packagemanager.vcpkg

import com.intellij.ide.nls.NlsMessages
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.IconLoader
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.utils.PackageManagerUtils
import com.jetbrains.cidr.packagemanager.vcpkg.manifest.VcpkgManifestManager
import com.jetbrains.cidr.packagemanager.vcpkg.service.ManifestVcpkgService
import icons.CLionIcons
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class VcpkgPackageManagerTypePackagesPanelRenderer() {

  /**
   * Returns the classic-mode label when the manifest manager holds no packages (null), and the
   * manifest-mode label otherwise, including an empty list.
   */
  private fun VcpkgManifestManager.getModeTest(): String {
    return if (this.packages.get() == null) {
      PackageManagerBundle.message("vcpkg.toolwindow.mode.classic")
    } else {
      PackageManagerBundle.message("vcpkg.toolwindow.mode.manifest")
    }
  }

  fun renderListPackageManager(project: Project, packageManager: VCPKGPackageManager, simpleColoredComponent: SimpleColoredComponent) {
    val manifestManager = ManifestVcpkgService.getInstance(project).getManifestManager()
    val profilesInfo = PackageManagerUtils.getProfilesWithLinkedPackageManagers(project, packageManager.path)
    // An empty profile list also satisfies all, so an installation with no profiles is rendered as
    // fully linked.
    if (profilesInfo.all { it.isLinked }) {
      simpleColoredComponent.append(packageManager.name)
      simpleColoredComponent.append(" ", SimpleTextAttributes.GRAYED_ATTRIBUTES)
      simpleColoredComponent.append(manifestManager.getModeTest(), SimpleTextAttributes.GRAYED_ATTRIBUTES)
      simpleColoredComponent.icon = CLionIcons.Vcpkg
    }
    else if (profilesInfo.all { !it.isLinked }) {
      simpleColoredComponent.append(packageManager.name, SimpleTextAttributes.GRAYED_ATTRIBUTES)
      simpleColoredComponent.append(" ", SimpleTextAttributes.GRAYED_ATTRIBUTES)
      simpleColoredComponent.append(manifestManager.getModeTest(), SimpleTextAttributes.GRAYED_ATTRIBUTES)
      simpleColoredComponent.icon = IconLoader.getDisabledIcon(CLionIcons.Vcpkg)
      simpleColoredComponent.toolTipText = PackageManagerBundle.message("toolwindow.left.panel.tooltip.on.empty")
    }
    else {
      simpleColoredComponent.append(packageManager.name)
      simpleColoredComponent.append(" ", SimpleTextAttributes.GRAYED_ATTRIBUTES)
      simpleColoredComponent.append(manifestManager.getModeTest(), SimpleTextAttributes.GRAYED_ATTRIBUTES)
      simpleColoredComponent.append(" | ", SimpleTextAttributes.GRAYED_ATTRIBUTES)
      val linkedCount = profilesInfo.count { it.isLinked }
      // With exactly one linked profile its name is shown directly; first cannot fail here because
      // the mixed case guarantees a linked entry.
      if (linkedCount == 1) {
        simpleColoredComponent.append(
          PackageManagerBundle.message("toolwindow.left.panel.linked.to.single", profilesInfo.first { it.isLinked }.profile.name),
          SimpleTextAttributes.GRAYED_ATTRIBUTES
        )
      }
      else {
        // Otherwise a count is shown, for example 2 linked of 3 profiles gives the message with
        // arguments 2 and 3.
        simpleColoredComponent.append(
          PackageManagerBundle.message("toolwindow.left.panel.linked.to", linkedCount, profilesInfo.size),
          SimpleTextAttributes.GRAYED_ATTRIBUTES
        )
        // The linked names are quoted and joined into a localized list for the tooltip, for
        // example Debug and Release become "Debug" and "Release".
        val names = profilesInfo
          .filter { it.isLinked }
          .map { "\"${it.profile.name}\"" }

        simpleColoredComponent.toolTipText = PackageManagerBundle.message("toolwindow.left.panel.tooltip", NlsMessages.formatAndList(names))
      }
      simpleColoredComponent.icon = CLionIcons.Vcpkg
    }
  }
}
