/*
 * Defines what each kind of package manager supplies: display names, the live list of its package
 * manager instances, and three helpers for dialogs, list rendering and actions. The companion
 * holds one shared vcpkg type and the list of all types, which contains only that one entry.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.manager.bean

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.SimpleColoredComponent
import com.jetbrains.cidr.packagemanager.packagemanager.manager.toolwindow.PackageManager
import com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.type.VcpkgPackageManagerType
import javax.swing.Icon
import javax.swing.JPanel

/**
 * Describes package manager type.
 *
 * This interface contains getters for relevant entities.
 */
interface PackageManagerType {
    val name: String
    val namePlural: String
    /**
     * PackageManagersHolder changes this list through addPackageManager and removePackageManager
     * before it notifies listeners.
     */
    val packageManagers: MutableList<PackageManager>
    fun addPackageManager(packageManager: PackageManager)
    fun removePackageManager(packageManager: PackageManager)
    val dialogRenderer: PackageManagerTypeRenderer
    val packagesPanelRenderer: PackageManagerTypePackagesPanelRenderer
    val actionsCreator: PackageManagerTypeActionsCreator

    /**
     * Builds the dialogs for configuring, editing and removing a package manager, plus the content
     * panel shown for it.
     */
    interface PackageManagerTypeRenderer {
        fun createConfigurator(project: Project): DialogWrapper
        fun createPackageManagerContent(project: Project, packageManager: PackageManager): JPanel
        fun createEditor(project: Project, packageManager: PackageManager): DialogWrapper
        fun createRemover(project: Project, packageManager: PackageManager): DialogWrapper
    }

    interface PackageManagerTypePackagesPanelRenderer {
        fun getIconPackageManager(packageManager: PackageManager): Icon
        fun renderListPackageManager(project: Project, packageManager: PackageManager, simpleColoredComponent: SimpleColoredComponent)
    }

    /**
     * An open class rather than an interface, so a type overrides only the action lists it needs;
     * both defaults return empty lists.
     */
    open class PackageManagerTypeActionsCreator {

        open fun getSettingsCreator(project: Project): List<AnAction> {
            return emptyList()
        }

        /**
         * The manager is passed as an observable property that may hold null, so actions can read
         * whichever manager is current.
         */
        open fun getMainPanelActions(project: Project, currentPackageManager: AtomicProperty<PackageManager?>): List<AnAction> {
            return emptyList()
        }
    }

    companion object {
        /**
         * Single shared instance, so the packageManagers list for vcpkg lives on this one object.
         */
        val VCPKG = VcpkgPackageManagerType()
        val PACKAGE_MANAGER_TYPES: List<PackageManagerType> = listOf(VCPKG)
    }
}
