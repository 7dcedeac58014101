/*
 * Describes a package manager by name and type; its icon comes from the type's panel renderer,
 * given this manager.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.manager.toolwindow

import com.jetbrains.cidr.packagemanager.packagemanager.manager.bean.PackageManagerType

import javax.swing.Icon

interface PackageManager {
  val name: String
  val type: PackageManagerType
  fun getIcon(): Icon {
    return type.packagesPanelRenderer.getIconPackageManager(this)
  }
}
