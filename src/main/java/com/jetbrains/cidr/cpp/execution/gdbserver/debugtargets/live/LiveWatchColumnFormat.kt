package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

import com.intellij.util.xmlb.annotations.Attribute
import com.intellij.util.xmlb.annotations.Tag

// @formatter:off
@Tag("column")
data class LiveWatchColumnFormat(
  @Attribute
  var name: String = "",
  @Attribute
  var width: Int = 0
)
// @formatter:on
