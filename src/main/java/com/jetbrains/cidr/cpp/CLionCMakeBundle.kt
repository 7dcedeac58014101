/*
 * Makes the CMake bundle callable from Java as static methods. message formats a key's text with
 * its parameters right away. messagePointer puts off the same work until its supplier is read.
 */
package com.jetbrains.cidr.cpp

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey
import java.util.function.Supplier

private const val BUNDLE = "messages.CLionCMakeBundle"

/**
 * Messages of the CMake project support, read from messages/CLionCMakeBundle.properties.
 */
object CLionCMakeBundle : DynamicBundle(CLionCMakeBundle::class.java, BUNDLE) {
  @JvmStatic
  @Nls
  fun message(@NonNls @PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String = getMessage(key, *params)

  /**
   * Each get() on this supplier looks the key up again and formats it with the params captured
   * here.
   */
  @JvmStatic
  fun messagePointer(@NonNls @PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): Supplier<@Nls String> =
    Supplier { getMessage(key, *params) }
}
