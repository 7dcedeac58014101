/*
 * Supplier that always returns an empty string, whatever the state.
 */
package com.jetbrains.cidr.cpp.cmake.settings

internal object DefaultGeneratorNameProvider : Function0<String> {
  override fun invoke(): String {
    return ""
  }
}
