package com.jetbrains.cidr.packagemanager.vcpkg.service

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager
import org.jetbrains.annotations.TestOnly

/**
 * Values tests hand to the package manager, e.g. an installed vcpkg to copy instead of cloning one.
 */
@Service
@TestOnly
class TestPropertiesService : UserDataHolderBase() {
  /** Takes the value out; fails when the test has not put one there. */
  fun <T> getAndRemoveNotNullUserData(key: Key<T>): T {
    val value = getUserData(key) ?: throw IllegalStateException("No test value for $key")
    putUserData(key, null)
    return value
  }

  companion object {
    val ORIGINAL_PACKAGE_MANAGER: Key<VCPKGPackageManager> = Key.create("vcpkg.original.package.manager")
    val PACKAGE_MANAGER_NEW_NAME_KEY: Key<String> = Key.create("vcpkg.new.package.manager.name")
    val PACKAGE_MANAGER_NEW_PATH_KEY: Key<String> = Key.create("vcpkg.new.package.manager.path")

    fun getInstance(): TestPropertiesService = service<TestPropertiesService>()
  }
}
