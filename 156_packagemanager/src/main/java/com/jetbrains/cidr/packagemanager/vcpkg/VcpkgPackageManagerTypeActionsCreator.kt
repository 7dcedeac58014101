/*
 * Builds the IDE actions for the vcpkg tool window. There is one toggle action for each boolean
 * project setting, and a main-panel action that creates a manifest for the selected vcpkg
 * instance. The toggles are described by a small local table of message keys and getter/setter
 * pairs. That table is mapped into anonymous actions that read and flip the live project settings
 * when invoked.
 */
package com.jetbrains.cidr.packagemanager.vcpkg

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.vcpkg.service.ManifestVcpkgService
import com.jetbrains.cidr.packagemanager.vcpkg.service.VcpkgProjectSettings

import java.util.function.Supplier

class VcpkgPackageManagerTypeActionsCreator {
  fun getSettingsCreator(project: Project): List<AnAction> {
    // Local descriptor for one boolean setting, made of lazily resolved localized texts and
    // accessors, so that all four toggles share one action implementation.
    class SettingsParameters(
      val name: Supplier<String>,
      val description: Supplier<String>,
      val getter: (VcpkgProjectSettings) -> Boolean,
      val setter: (VcpkgProjectSettings, Boolean) -> Unit,
    )

    return listOf(
      SettingsParameters(
        PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.repository.on.start.update.name"),
        PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.repository.on.start.update.description"),
        { it.isAutomaticCheckingOnLaunch },
        { setting: VcpkgProjectSettings, value: Boolean -> setting.isAutomaticCheckingOnLaunch = value }
      ),
      SettingsParameters(
        PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.console.check.error.name"),
        PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.console.check.error.description"),
        { it.isAutomaticFoundErrors },
        { setting: VcpkgProjectSettings, value: Boolean -> setting.isAutomaticFoundErrors = value }
      ),
      SettingsParameters(
        PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.auto.reload.cmake.after.install.name"),
        PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.auto.reload.cmake.after.install.description"),
        { it.isAutomaticReloadCMake },
        { setting: VcpkgProjectSettings, value: Boolean -> setting.isAutomaticReloadCMake = value }
      ),
      SettingsParameters(
        PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.auto.bootstrap.after.update.name"),
        PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.auto.bootstrap.after.update.description"),
        { it.isAutomaticBootstrapAfterUpdate },
        { setting: VcpkgProjectSettings, value: Boolean -> setting.isAutomaticBootstrapAfterUpdate = value }
      ),
    ).map { settingsToggle ->
      val name = settingsToggle.name
      val description = settingsToggle.description
      // The icon is chosen once, from the setting's value when the list is built, and nothing
      // shown here updates it after a toggle. A fresh call is needed to reflect a change. For
      // example, if automatic CMake reload is on, that toggle gets the check icon; if it is off,
      // it gets the empty node icon.
      val icon = if (settingsToggle.getter.invoke(VcpkgProjectSettings.getInstance(project))) {
        AllIcons.Actions.SetDefault
      } else {
        AllIcons.Nodes.EmptyNode
      }
      object : AnAction(name, description, icon) {
        override fun actionPerformed(e: AnActionEvent) {
          // Settings are fetched again at click time rather than captured. The stored value is
          // read and negated, so a true flag becomes false whatever icon is shown.
          val settings = VcpkgProjectSettings.getInstance(project)
          settingsToggle.setter(settings, !settingsToggle.getter(settings))
        }
      }
    }
  }

  /**
   * The selection is passed as a property, so the action reads whichever manager is selected at
   * click time, not at build time.
   */
  fun getMainPanelActions(project: Project, currentPackageManager: AtomicProperty<VCPKGPackageManager?>): List<AnAction> = listOf(
    object : AnAction(
      PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.switch.to.manifest.mode.name"),
      PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.switch.to.manifest.mode.description"),
      AllIcons.Actions.PrettyPrint
    ) {
      override fun actionPerformed(e: AnActionEvent) {
        // Does nothing when no manager is selected.
        val packageManager = currentPackageManager.get() ?: return
        ManifestVcpkgService.getInstance(project).manifestManager.createManifest(packageManager)
      }
    }
  )
}
