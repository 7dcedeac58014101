/*
 * Base column for the live watches table. Each cell value is the row's variable itself, and
 * subclasses supply the text displayed for it.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

import com.intellij.util.ui.ColumnInfo
import org.jetbrains.annotations.PropertyKey

internal abstract class LiveWatchesColumnInfo(@PropertyKey(resourceBundle = "messages.CLionExecutionBundle") nameKey: String)
  : ColumnInfo<LiveWatchesVariable, LiveWatchesVariable?>(nameKey) {

  override fun valueOf(item: LiveWatchesVariable) = item

  abstract fun getText(variable: LiveWatchesVariable): String
}
