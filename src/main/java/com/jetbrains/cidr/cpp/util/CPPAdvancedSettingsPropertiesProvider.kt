/*
 * Reads properties from the IDE's advanced settings. When a lookup throws
 * IllegalArgumentException, the error is logged and the caller gets null for strings or the passed
 * default for booleans and ints; otherwise the stored setting is returned and the default is
 * ignored.
 */
package com.jetbrains.cidr.cpp.util

import com.intellij.openapi.options.advanced.AdvancedSettings
import com.jetbrains.cidr.cpp.CPPLog

class CPPAdvancedSettingsPropertiesProvider : CPPPropertiesProvider {
  override fun get(key: String): String? {
    return try {
      AdvancedSettings.getString(key)
    } catch (ex: IllegalArgumentException) {
      CPPLog.LOG.error(ex)
      null
    }
  }

  override fun `is`(key: String, defaultValue: Boolean): Boolean {
    return try {
      AdvancedSettings.getBoolean(key)
    } catch (ex: IllegalArgumentException) {
      CPPLog.LOG.error(ex)
      defaultValue
    }
  }

  override fun intValue(key: String, defaultValue: Int): Int {
    return try {
      AdvancedSettings.getInt(key)
    } catch (ex: IllegalArgumentException) {
      CPPLog.LOG.error(ex)
      defaultValue
    }
  }
}
