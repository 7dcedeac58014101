package com.jetbrains.cidr.packagemanager.vcpkg

import com.intellij.util.messages.Topic

/**
 * Hears of vcpkg package managers being added, removed, renamed and changing their state, on the
 * application message bus.
 */
interface PackageManagerEventListener {
  fun onPackageManagerAdded(packageManager: VCPKGPackageManager) {}

  fun onPackageManagerRemoved(packageManager: VCPKGPackageManager) {}

  fun onPackageManagerRenamed(packageManager: VCPKGPackageManager, oldName: String, newName: String) {}

  fun onPackageManagerChangeState(packageManager: VCPKGPackageManager) {}

  companion object {
    @JvmField
    val TOPIC: Topic<PackageManagerEventListener> = Topic.create("PackageManagerEventListener", PackageManagerEventListener::class.java)
  }
}
