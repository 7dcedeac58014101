/*
 * Serves setting lookups from the IDE registry, so callers of the shared lookup interface can read
 * registry keys.
 */
package com.jetbrains.cidr.cpp.util

import com.intellij.openapi.util.registry.Registry
import java.util.MissingResourceException

object CPPRegistryPropertiesProvider: CPPPropertiesProvider {
  override fun get(key: String): String? = try {
    Registry.stringValue(key)
  }
  catch (_: MissingResourceException) {
    null
  }

  override fun `is`(key: String, defaultValue: Boolean): Boolean {
    return Registry.`is`(key, defaultValue)
  }

  override fun intValue(key: String, defaultValue: Int): Int {
    return Registry.intValue(key, defaultValue)
  }

}
