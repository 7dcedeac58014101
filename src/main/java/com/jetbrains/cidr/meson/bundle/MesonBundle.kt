/*
 * Looks up localized Meson messages by key; each key must exist in the bundle file named by
 * BUNDLE, and params fill its placeholders.
 */
package com.jetbrains.cidr.meson.bundle

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.MesonBundle"

/**
 * Messages of the Meson support, read from messages/MesonBundle.properties.
 */
object MesonBundle : DynamicBundle(MesonBundle::class.java, BUNDLE) {
  @JvmStatic
  @Nls
  fun message(@NonNls @PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String = getMessage(key, *params)
}
