/*
 * Keeps, per project, a mutable list of event listeners for each package manager type, looked up
 * through the project's service container.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.manager.service

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.PackageManagerEventListener
import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.PackageManagerType

@Service
class PackageManagerHolderService {
  companion object {
    fun getInstance(project: Project): PackageManagerHolderService {
      return project.getService(PackageManagerHolderService::class.java)
    }
  }

  /**
   * Each type in PACKAGE_MANAGER_TYPES starts with its own empty list, so callers can add
   * listeners without creating entries; a type outside that collection maps to null.
   */
  val packageManagerListeners: MutableMap<PackageManagerType, MutableList<PackageManagerEventListener>> =
    PackageManagerType.PACKAGE_MANAGER_TYPES.associateWith { mutableListOf<PackageManagerEventListener>() }.toMutableMap()
}
