// Stand-in for the host platform's UI DSL SpacingConfiguration: the gaps a panel keeps.
package com.intellij.ui.dsl.builder

import com.intellij.ui.dsl.gridLayout.UnscaledGaps

interface SpacingConfiguration {
  /** The gaps around the content of a dialog. */
  val dialogGap: UnscaledGaps

  companion object {
    fun createIntelliJSpacingConfiguration(): SpacingConfiguration = object : SpacingConfiguration {
      override val dialogGap: UnscaledGaps = UnscaledGaps(10, 12, 10, 12)
    }
  }
}
