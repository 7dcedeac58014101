/*
 * Read-only string lookups with typed defaults; the companion extension wraps a map so a missing
 * key or unparsable value yields the default.
 */
package com.jetbrains.cidr.cpp.util

interface CPPPropertiesProvider {

  operator fun get(key: String): String?

  fun `is`(key: String, defaultValue: Boolean): Boolean

  fun intValue(key: String, defaultValue: Int): Int

  companion object {
    fun Map<String, String>.asPropertiesProvider(): CPPPropertiesProvider {
      val map = this
      return object : CPPPropertiesProvider {
        override fun get(key: String): String? = map[key]

        /**
         * Any present value other than "true", ignoring case, reads as false rather than as the
         * default.
         */
        override fun `is`(key: String, defaultValue: Boolean): Boolean = map[key]?.toBoolean() ?: defaultValue

        override fun intValue(key: String, defaultValue: Int): Int = map[key]?.toIntOrNull() ?: defaultValue
      }
    }
  }
}
