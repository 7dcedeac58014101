// Stand-in for the host's rdclient range conversions between IDE text ranges and protocol ranges.
package com.jetbrains.rdclient.util.idea

import com.intellij.openapi.util.TextRange
import com.jetbrains.rider.model.RdTextRange

fun TextRange.toRdTextRange(): RdTextRange = RdTextRange(startOffset, endOffset)

fun RdTextRange.toIdeaRange(): TextRange = TextRange(startOffset, endOffset)
