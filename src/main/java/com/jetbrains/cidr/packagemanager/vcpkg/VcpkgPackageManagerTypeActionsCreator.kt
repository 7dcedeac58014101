/*
 * Builds the toolbar actions for the vcpkg tool window: one group toggles three boolean project
 * settings, the other switches the selected installation to manifest mode. Each settings action is
 * produced from a small descriptor pairing message keys with a getter and setter on
 * VcpkgProjectSettings, so the toggling logic is shared. Actions look up the project settings or
 * manifest service at the moment they run, and the manifest action reads the caller's
 * AtomicProperty each time. That way it follows whichever package manager is currently selected.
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
import org.jetbrains.annotations.Nls
import java.util.function.Supplier

class VcpkgPackageManagerTypeActionsCreator() {

  fun getSettingsCreator(project: Project): List<AnAction> {
    // Local descriptor for one toggle: localized name and tooltip suppliers plus accessor lambdas,
    // so adding a setting only needs another entry in the array below.
    data class SettingsParameters(
      val name: Supplier<@Nls String>,
      val description: Supplier<@Nls String>,
      val getter: (VcpkgProjectSettings) -> Boolean,
      val setter: (state: VcpkgProjectSettings, value: Boolean) -> Unit,
    )

    // Each descriptor becomes an action whose icon is picked from the setting's value when this
    // list is built: a check mark if enabled, an empty node otherwise.
    return arrayOf(
      SettingsParameters(
        name = PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.repository.on.start.update.name"),
        description = PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.repository.on.start.update.description"),
        getter = { it.isAutomaticCheckingOnLaunch},
        setter = { setting, value -> setting.isAutomaticCheckingOnLaunch = value },
      ),
      SettingsParameters(
        name = PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.console.check.error.name"),
        description = PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.console.check.error.description"),
        getter = { it.isAutomaticFoundErrors },
        setter = { setting, value -> setting.isAutomaticFoundErrors = value }
      ),
      SettingsParameters(
        name = PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.auto.reload.cmake.after.install.name"),
        description = PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.auto.reload.cmake.after.install.description"),
        getter = { it.isAutomaticReloadCMake},
        setter = { setting, value -> setting.isAutomaticReloadCMake = value }
      )
    ).map { settingsToggle ->
      object : AnAction(
        settingsToggle.name,
        settingsToggle.description,
        if (settingsToggle.getter(VcpkgProjectSettings.getInstance(project))) AllIcons.Actions.SetDefault else AllIcons.Nodes.EmptyNode,
      ) {
        override fun actionPerformed(e: AnActionEvent) {
          val settings = VcpkgProjectSettings.getInstance(project)
          // Reads the current value from a freshly fetched settings instance and writes back its
          // negation, so repeated clicks alternate true and false.
          settingsToggle.setter(settings, !settingsToggle.getter(settings))
        }
      }
    }
  }

  fun getMainPanelActions(project: Project, currentPackageManager: AtomicProperty<VCPKGPackageManager?>): List<AnAction> {
    return listOf(
      object : AnAction(
        PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.switch.to.manifest.mode.name"),
        PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.switch.to.manifest.mode.description"),
        AllIcons.Actions.PrettyPrint,
      ) {
        override fun update(e: AnActionEvent) {
          // Disabled while no package manager is selected, so the menu shows the action greyed
          // out.
          e.presentation.isEnabled = currentPackageManager.get() != null
        }

        override fun actionPerformed(e: AnActionEvent) {
          // Checked again here because the property may have been cleared between the last update
          // and the click; a null selection does nothing.
          val packageManager = currentPackageManager.get() ?: return
          ManifestVcpkgService.getInstance(project).getManifestManager().switchToManifestMode(packageManager)
        }
      }
    )
  }
}
