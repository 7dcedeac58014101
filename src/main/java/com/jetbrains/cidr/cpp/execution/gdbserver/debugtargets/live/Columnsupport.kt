/*
 * Defines the live watches table columns in display order. Each column pairs a bundle key for its
 * header with the text it takes from a LiveWatchesVariable. CopyCellsAction indexes this list by
 * model column index.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

import org.jetbrains.annotations.PropertyKey

/**
 * The watch column's key is kept as a named constant so it can be referred to apart from the
 * array.
 */
@PropertyKey(resourceBundle = "messages.CLionExecutionBundle")
internal const val WATCH_COLUMN_ID = "livewatches.column.name.watch"

internal val LIVE_WATCHES_COLUMNS = arrayOf<LiveWatchesColumnInfo>(
  object : LiveWatchesColumnInfo(WATCH_COLUMN_ID) {
    override fun getText(variable: LiveWatchesVariable): String {
      return variable.expression
    }
  },
  object : LiveWatchesColumnInfo("livewatches.column.name.type") {
    override fun getText(variable: LiveWatchesVariable): String {
      return variable.dataType.get()
    }
  },
  object : LiveWatchesColumnInfo("livewatches.column.name.value") {
    override fun getText(variable: LiveWatchesVariable): String {
      // Value, max and min all go through formatText, so the three columns share one number
      // format.
      return variable.formatText(variable.lastValue)
    }
  },
  object : LiveWatchesColumnInfo("livewatches.column.name.max") {
    override fun getText(variable: LiveWatchesVariable): String {
      return variable.formatText(variable.max)
    }
  },
  object : LiveWatchesColumnInfo("livewatches.column.name.min") {
    override fun getText(variable: LiveWatchesVariable): String {
      return variable.formatText(variable.min)
    }
  },
  object : LiveWatchesColumnInfo("livewatches.column.name.changes") {
    override fun getText(variable: LiveWatchesVariable): String {
      // The change count is shown as a plain decimal string with no formatting applied.
      return "${variable.changeCount.get()}"
    }
  },
)
