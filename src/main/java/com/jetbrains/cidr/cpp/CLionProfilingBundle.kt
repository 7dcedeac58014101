/*
 * Offers only immediate lookup for the profiling bundle: message formats the text stored under a
 * key with the given parameters. Unlike the other bundles, this one has no supplier variant.
 */
package com.jetbrains.cidr.cpp

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.CLionProfilingBundle"

/**
 * Messages of the memory profilers (sanitizers, Valgrind), read from messages/CLionProfilingBundle.properties.
 */
object CLionProfilingBundle : DynamicBundle(CLionProfilingBundle::class.java, BUNDLE) {
  @JvmStatic
  @Nls
  fun message(@NonNls @PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String = getMessage(key, *params)
}
