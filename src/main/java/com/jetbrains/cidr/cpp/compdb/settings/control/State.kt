/*
 * Holds the toolchain name as a data class, so equality compares the names, including null, when
 * detecting changes.
 */
package com.jetbrains.cidr.cpp.compdb.settings.control

import com.jetbrains.cidr.cpp.compdb.settings.CompDBLocalSettings

internal data class State(
  var toolchainName: String? = null
) {
  constructor(localSettings: CompDBLocalSettings) : this(localSettings.toolchainName)
}
