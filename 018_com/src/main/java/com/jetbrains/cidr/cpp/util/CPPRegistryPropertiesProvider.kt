/*
 * Answers property lookups from the IDE registry: a string key with no registry entry yields null
 * instead of an exception, and boolean and integer reads pass their default straight to the
 * registry.
 */
package com.jetbrains.cidr.cpp.util

import com.intellij.openapi.util.registry.Registry

import java.util.MissingResourceException

object CPPRegistryPropertiesProvider : CPPPropertiesProvider {
  override fun get(key: String): String? {
    return try {
      Registry.stringValue(key)
    }
    catch (e: MissingResourceException) {
      null
    }
  }

  override fun `is`(key: String, defaultValue: Boolean): Boolean = Registry.`is`(key, defaultValue)

  override fun intValue(key: String, defaultValue: Int): Int = Registry.intValue(key, defaultValue)
}
