/*
 * Draws a vcpkg package manager's row in the packages panel list. Each row shows the name, a grey
 * mode label taken from the project's manifest manager, and an icon. The styling depends on how
 * many of the project's profiles are linked to the package manager's path. If all are linked, the
 * text is normal. If none are linked, the name is greyed and the icon is disabled. A mix adds a
 * grey summary of the linked profiles.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.type

import com.intellij.ide.nls.NlsMessages
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.IconLoader
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.PackageManagerType
import com.jetbrains.cidr.packagemanager.packagemanager.manager.toolwindow.PackageManager
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.manifest.VcpkgManifestManager
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.service.ManifestVCPKGService
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.type.VcpkgPackageManagerType.Companion.assertIsVcpkgPackageManager
import com.jetbrains.cidr.packagemanager.utils.PackageManagerUtils
import icons.CLionIcons
import javax.swing.Icon

class VcpkgPackageManagerTypePackagesPanelRenderer : PackageManagerType.PackageManagerTypePackagesPanelRenderer {
  /**
   * The type check runs only for its possible exception, and every vcpkg entry gets the same icon.
   */
  override fun getIconPackageManager(packageManager: PackageManager): Icon = packageManager.assertIsVcpkgPackageManager().let { CLionIcons.Vcpkg }

  /**
   * The label depends only on whether the project's manifest manager currently holds a package
   * list: null means classic mode, anything else means manifest mode. So every vcpkg entry in one
   * project shows the same mode at a given moment.
   */
  private fun getModeTest(manifestManager: VcpkgManifestManager): String = if (manifestManager.packages.get() == null) {
    PackageManagerBundle.message("vcpkg.toolwindow.mode.classic")
  }
  else {
    PackageManagerBundle.message("vcpkg.toolwindow.mode.manifest")
  }

  override fun renderListPackageManager(project: Project, packageManager: PackageManager, simpleColoredComponent: SimpleColoredComponent) {
    val vcpkgPackageManager = packageManager.assertIsVcpkgPackageManager()
    val manifestManager = ManifestVCPKGService.getInstance(project).manifestManager

    val profilesInfo = PackageManagerUtils.getProfilesWithLinkedPackageManagers(project, vcpkgPackageManager.path)
    // An empty profile list satisfies all { it.isLinked }, so a project with no profiles renders
    // as fully linked.
    if (profilesInfo.all { it.isLinked }) {
      simpleColoredComponent.append(vcpkgPackageManager.name)
      simpleColoredComponent.append(" ", SimpleTextAttributes.GRAYED_ATTRIBUTES)
      simpleColoredComponent.append(getModeTest(manifestManager), SimpleTextAttributes.GRAYED_ATTRIBUTES)
      simpleColoredComponent.icon = packageManager.icon
    }
    else if (profilesInfo.all { !it.isLinked }) {
      simpleColoredComponent.append(vcpkgPackageManager.name, SimpleTextAttributes.GRAYED_ATTRIBUTES)
      simpleColoredComponent.append(" ", SimpleTextAttributes.GRAYED_ATTRIBUTES)
      simpleColoredComponent.append(getModeTest(manifestManager), SimpleTextAttributes.GRAYED_ATTRIBUTES)
      simpleColoredComponent.icon = IconLoader.getDisabledIcon(packageManager.icon)
    }
    else {
      // This branch runs only for a mix, so at least one profile is linked and at least one is
      // not.
      simpleColoredComponent.append(vcpkgPackageManager.name)
      simpleColoredComponent.append(" ", SimpleTextAttributes.GRAYED_ATTRIBUTES)
      simpleColoredComponent.append(getModeTest(manifestManager), SimpleTextAttributes.GRAYED_ATTRIBUTES)
      simpleColoredComponent.append(" | ", SimpleTextAttributes.GRAYED_ATTRIBUTES)
      val linkedProjectsCount = profilesInfo.count { it.isLinked }
      // With exactly one linked profile, its name is shown directly. Otherwise the text gives the
      // linked and total counts, for example 2 and 5 when two of five profiles are linked, and the
      // tooltip lists those two profile names.
      if (linkedProjectsCount == 1) {
        simpleColoredComponent.append(PackageManagerBundle.message("toolwindow.left.panel.linked.to.single", profilesInfo.first { it.isLinked }.profile.name), SimpleTextAttributes.GRAYED_ATTRIBUTES)
      }
      else {
        simpleColoredComponent.append(PackageManagerBundle.message("toolwindow.left.panel.linked.to", linkedProjectsCount, profilesInfo.size), SimpleTextAttributes.GRAYED_ATTRIBUTES)
        val projects = profilesInfo.filter { it.isLinked }.map { it.profile.name }
        simpleColoredComponent.toolTipText = PackageManagerBundle.message("toolwindow.left.panel.tooltip", NlsMessages.formatAndList(projects))
      }
      simpleColoredComponent.icon = packageManager.icon
    }
  }
}
