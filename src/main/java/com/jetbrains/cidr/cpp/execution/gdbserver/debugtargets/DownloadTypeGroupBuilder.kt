/*
 * Adds a single row to the given panel, filled by DownloadTypeRowBuilder.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.ui.dsl.builder.Panel

internal object DownloadTypeGroupBuilder : (Panel) -> Unit {
  override fun invoke(buttonsGroup: Panel) {
    buttonsGroup.row(init = DownloadTypeRowBuilder)
  }
}
