package com.jetbrains.cidr.cpp

import com.intellij.openapi.util.Key

/**
 * Typed user-data keys: a Boolean console path filter flag and a String toolchain name.
 */
object CLionKeys {
  val CIDR_PATH_CONSOLE_FILTER_ENABLED: Key<Boolean> = Key.create("cidr.path.console.filter.enabled")
  val CLION_TOOLCHAIN_NAME: Key<String> = Key.create("clion.toolchain.name")
}
