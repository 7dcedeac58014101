package com.jetbrains.cidr.cpp.toolchains.docker

import com.intellij.DynamicBundle
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE = "messages.CidrDockerBundle"

/**
 * Messages of the Docker toolchain; keys must exist in messages.CidrDockerBundle.
 */
object CidrDockerBundle : DynamicBundle(BUNDLE) {
  @JvmStatic
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}
