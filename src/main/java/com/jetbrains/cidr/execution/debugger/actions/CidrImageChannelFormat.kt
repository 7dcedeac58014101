package com.jetbrains.cidr.execution.debugger.actions

/**
 * How the channels of an image are shown: as colors in the given order, or one channel alone as gray.
 */
enum class CidrImageChannelFormat {
  RGB,
  BGR,
  RGBA,
  BGRA,
  CHANNEL0,
  CHANNEL1,
  CHANNEL2,
  CHANNEL3,
}
