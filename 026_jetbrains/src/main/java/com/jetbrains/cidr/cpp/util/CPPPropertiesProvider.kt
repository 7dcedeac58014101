/*
 * Defines lookups of string, boolean and integer settings by key, plus an adapter that answers
 * them from a plain string map.
 */
package com.jetbrains.cidr.cpp.util

interface CPPPropertiesProvider {
  operator fun get(key: String): String?

  fun `is`(key: String, defaultValue: Boolean): Boolean

  fun intValue(key: String, defaultValue: Int): Int

  companion object {
    fun Map<String, String>.asPropertiesProvider(): CPPPropertiesProvider {
      return object : CPPPropertiesProvider {
        override fun get(key: String): String? {
          return this@asPropertiesProvider[key]
        }

        override fun `is`(key: String, defaultValue: Boolean): Boolean {
          // A present value is true only for "true" in any letter case, so any other present text
          // gives false; only an absent key gives the default.
          return get(key)?.toBoolean() ?: defaultValue
        }

        override fun intValue(key: String, defaultValue: Int): Int {
          // Absent or non-numeric text, such as "12a", falls back to the default.
          return get(key)?.toIntOrNull() ?: defaultValue
        }

      }
    }
  }

}
