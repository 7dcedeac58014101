/*
 * Formats the custom compiler support's messages: message looks up a key in the resource bundle
 * named by BUNDLE and fills in the parameters through getMessage.
 */
package com.jetbrains.cidr.lang.workspace.compiler.custom

import com.intellij.DynamicBundle
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE = "messages.CidrCustomCompilerBundle"

/**
 * Messages of the custom compiler support.
 */
object CidrCustomCompilerBundle : DynamicBundle(CidrCustomCompilerBundle::class.java, BUNDLE) {
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}
