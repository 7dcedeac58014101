/*
 * Builds the CMake options row: the configurable's field gets a localized comment that embeds the
 * all-options link, and the field is stretched to full width.
 */
package com.jetbrains.cidr.cpp.cmake.settings

import com.intellij.ide.BrowserUtil
import com.intellij.ui.dsl.builder.HyperlinkEventAction
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.gridLayout.HorizontalAlign
import com.jetbrains.cidr.cpp.CLionCMakeBundle

import javax.swing.event.HyperlinkEvent

/**
 *
 * Class creates cmake options field with help information
 *
 */
class CMakeOptionsRow(private val owner: CreatePanelLambda) : (Row) -> Unit {
  override fun invoke(row: Row) {
    owner.configurable.cmakeOptionsField(row).comment(
      CLionCMakeBundle.message("cmake.settings.cmake.options.comment", owner.configurable.cmakeAllOptionsLink),
      action = object : HyperlinkEventAction {
        override fun hyperlinkActivated(it: HyperlinkEvent) {
          // Clicking the link in the comment opens that same link value in the system browser.
          BrowserUtil.browse(owner.configurable.cmakeAllOptionsLink)
        }
      }).horizontalAlign(HorizontalAlign.FILL)
  }
}
