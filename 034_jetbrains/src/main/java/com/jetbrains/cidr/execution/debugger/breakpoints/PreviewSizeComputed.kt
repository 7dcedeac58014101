package com.jetbrains.cidr.execution.debugger.breakpoints

/**
 * Returns the size of the value of the addressable [target].
 */
internal class PreviewSizeComputed(private val target: CidrWatchpointType.WatchTargetResult) {
  /**
   * Throws ClassCastException for a Problem result, so callers must check the target first.
   */
  operator fun invoke(): Int {
    // [target] is [Addressable] here
    val addressable = target as CidrWatchpointType.WatchTargetResult.Addressable
    return addressable.value.typesHelper.getSizeOf(addressable.value)
  }
}
