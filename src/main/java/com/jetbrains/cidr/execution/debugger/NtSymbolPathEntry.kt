package com.jetbrains.cidr.execution.debugger

import com.intellij.util.xmlb.annotations.Attribute
import com.intellij.util.xmlb.annotations.Tag

/**
 * A symbol server or symbol storage the debugger takes Windows debug symbols from, and whether it is used.
 */
@Tag("entry")
data class NtSymbolPathEntry(
  @get:Attribute("url") var url: String = "",
  @get:Attribute("enabled") var isEnabled: Boolean = true,
)
