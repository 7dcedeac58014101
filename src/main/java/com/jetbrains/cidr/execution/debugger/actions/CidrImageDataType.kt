package com.jetbrains.cidr.execution.debugger.actions

/**
 * The type of one channel value of an image in debuggee memory, with its [size] in bytes.
 */
enum class CidrImageDataType(val size: Int) {
  Int8(1),
  Uint8(1),
  Int16(2),
  Uint16(2),
  Int32(4),
  Float32(4),
  Float64(8),
}
