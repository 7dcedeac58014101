package com.jetbrains.cidr.packagemanager.packagemanager.manager.bean

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.packagemanager.packagemanager.manager.service.PackageManagerHolderService
import com.jetbrains.cidr.packagemanager.packagemanager.manager.toolwindow.PackageManager
import javax.swing.JPanel

/**
 * This class contains static functions for manipulating package managers.
 *
 * For example, here you can find function [addPackageManager], which adds new package manager to the list of existing
 * and notifies every listener about this event.
 */
class PackageManagersHolder {
    companion object {
        /**
         * This function adds [packageManager] to the list of existing ones and
         * notifies listeners about this event.
         */
        fun addPackageManager(project: Project, packageManager: PackageManager, packageManagerContent: JPanel) {
            // The type's list is updated before listeners are told, so a listener reading
            // packageManagers already sees the new manager.
            val packageManagerType = packageManager.type
            packageManagerType.addPackageManager(packageManager)
            // With no listeners registered for this type the map gives null, and the change
            // happens without any event.
            PackageManagerHolderService.getInstance(project).packageManagerListeners[packageManagerType]?.forEach {
                it.onEvent(PackageManagerEvent.AddPackageManager(packageManager, packageManagerContent))
            }
        }

        /**
         * This function removes [packageManager] from the list of existing ones and
         * notifies listeners about this event.
         */
        fun removePackageManager(project: Project, packageManager: PackageManager) {
            val packageManagerType = packageManager.type
            // Same order as adding: the manager is removed first, then the event goes out.
            packageManagerType.removePackageManager(packageManager)
            PackageManagerHolderService.getInstance(project).packageManagerListeners[packageManagerType]?.forEach {
                it.onEvent(PackageManagerEvent.RemovePackageManager(packageManager))
            }
        }
    }
}
