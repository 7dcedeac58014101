/*
 * Supplies the vcpkg-specific actions for the package manager tool window: toggle actions bound to
 * project-level vcpkg settings, and one main-panel action that opens the manifest-mode switch
 * dialog. Each toggle reads and writes VCPKGProjectSettings through a getter/setter pair, fetching
 * the settings instance on every call. The switch action follows the selected package manager
 * through an observable property and resolves that manager's executor. It enables itself only when
 * that executor reports it is not in manifest mode.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.type

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.PackageManagerType
import com.jetbrains.cidr.packagemanager.packagemanager.manager.toolwindow.PackageManager
import com.jetbrains.cidr.packagemanager.packagemanager.manager.toolwindow.components.PackageManagerContents
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.components.VCPKGPackageManagerContentWrap
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.execution.VcpkgPackageManagerExecutor
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.service.VCPKGProjectSettings
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.windows.manifestswitch.SwitchToManifestModeWindow
import java.util.function.Supplier

internal class VcpkgPackageManagerTypeActionsCreator : PackageManagerType.PackageManagerTypeActionsCreator() {

  override fun getSettingsCreator(project: Project): List<AnAction> {
    // Pairs a toggle's localized label and tooltip with accessors for one boolean field of
    // VCPKGProjectSettings, so all four toggles are built by the same mapping below.
    class SettingsParameters(
      val name: Supplier<String>,
      val description: Supplier<String>,
      val getter: (VCPKGProjectSettings) -> Boolean,
      val setter: (VCPKGProjectSettings, Boolean) -> Unit,
    )

    val settingsToggles = arrayOf(
      SettingsParameters(PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.vcpkg.json.auto.update.name"),
                         PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.vcpkg.json.auto.update.description"),
                         { it.isAutomaticEditVcpkgJson },
                         { setting, value -> setting.isAutomaticEditVcpkgJson = value }),

      SettingsParameters(PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.repository.on.start.update.name"),
                         PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.repository.on.start.update.description"),
                         { it.isAutomaticCheckingOnLaunch },
                         { setting, value -> setting.isAutomaticCheckingOnLaunch = value }),

      SettingsParameters(PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.console.check.error.name"),
                         PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.console.check.error.description"),
                         { it.isAutomaticFoundErrors },
                         { setting, value -> setting.isAutomaticFoundErrors = value }),

      SettingsParameters(PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.auto.reload.cmake.after.install.name"),
                         PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.auto.reload.cmake.after.install.description"),
                         { it.isAutomaticReloadCMake },
                         { setting, value -> setting.isAutomaticReloadCMake = value }),
    )

    // The icon is picked once, when the action is created, from the setting's value at that
    // moment: the default mark if true, an empty node otherwise. It is not refreshed later, while
    // the selected state is re-read from the settings on every update.
    return settingsToggles.map { settingsToggle ->
      object : ToggleAction(settingsToggle.name, settingsToggle.description,
                            if (settingsToggle.getter(VCPKGProjectSettings.getInstance(project))) AllIcons.Actions.SetDefault
                            else AllIcons.Nodes.EmptyNode) {

        override fun isSelected(e: AnActionEvent): Boolean {
          return settingsToggle.getter(VCPKGProjectSettings.getInstance(project))
        }

        override fun setSelected(e: AnActionEvent, state: Boolean) {
          settingsToggle.setter(VCPKGProjectSettings.getInstance(project), state)
        }

        // Background update is used because isSelected only reads the project settings and touches
        // no UI components.
        override fun getActionUpdateThread() = ActionUpdateThread.BGT
      }
    }
  }

  override fun getMainPanelActions(project: Project,
                                   currentPackageManager: AtomicProperty<PackageManager?>): List<AnAction?> {
    return listOf(
      object : AnAction(PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.switch.to.manifest.mode.name"),
                        PackageManagerBundle.messagePointer("vcpkg.toolwindow.button.switch.to.manifest.mode.description"),
                        AllIcons.Actions.PrettyPrint) {
        // Executor of the selected package manager, or null when no vcpkg manager with loaded
        // content is selected; update and actionPerformed read it.
        var current = getExecutor(currentPackageManager.get())

        init {
          // Re-resolves the executor whenever the selected package manager changes. The direct
          // call that follows resolves it again from the value current at construction time.
          currentPackageManager.afterChange { updateOnChangePackageManager(it) }
          updateOnChangePackageManager()
        }

        fun getExecutor(packageManager: PackageManager?): VcpkgPackageManagerExecutor? {
          // Yields null for a non-vcpkg manager, when PackageManagerContents has no instance for
          // the project, or when the content is not a VCPKGPackageManagerContentWrap with
          // successful content.
          return if (packageManager is VCPKGPackageManager)
            PackageManagerContents.getInstance(project)?.getContentOfPackageManager(packageManager).let {
              (it as? VCPKGPackageManagerContentWrap)?.successfulContent?.executionManager
            }
          else null
        }

        fun updateOnChangePackageManager(packageManager: PackageManager? = currentPackageManager.get()) {
          current = getExecutor(packageManager)
        }

        // Update runs on the UI thread, where the executor's manifest-mode property is read.
        override fun getActionUpdateThread() = ActionUpdateThread.EDT

        override fun update(e: AnActionEvent) {
          // Enabled only for an explicit false. For example, with a non-vcpkg manager selected,
          // current is null, and null == false gives false, so the action is disabled. An unknown
          // manifest flag also disables it.
          e.presentation.isEnabled = current?.isManifestMode?.get() == false
        }

        override fun actionPerformed(e: AnActionEvent) {
          // With no resolved executor, the action does nothing, so the dialog is never opened
          // without an executor.
          current?.let {
            SwitchToManifestModeWindow(project, it).show()
          }
        }
      })
  }
}
