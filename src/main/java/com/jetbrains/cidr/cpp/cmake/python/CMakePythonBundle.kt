/*
 * Looks up the localized messages of the CMake Python integration in the
 * messages.CMakePythonBundle resource bundle, filling in the given parameters.
 */
package com.jetbrains.cidr.cpp.cmake.python

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE = "messages.CMakePythonBundle"

object CMakePythonBundle : DynamicBundle(BUNDLE) {
  @Nls
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}
