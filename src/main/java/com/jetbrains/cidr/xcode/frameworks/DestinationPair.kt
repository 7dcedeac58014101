/*
 * Pairs an optional SDK with an optional architecture; EMPTY holds both as null.
 */
package com.jetbrains.cidr.xcode.frameworks

import com.jetbrains.apple.sdk.ArchitectureValue

data class DestinationPair(val sdk: AppleSdk?, val architecture: ArchitectureValue?) {
  companion object {
    @JvmField
    val EMPTY = DestinationPair(null, null)
  }
}
