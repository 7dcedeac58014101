// Stand-in for the sourceglider data-flow engine's Console: where the engine prints its script output and attributes.
package com.jetbrains.sourceglider.ui.console

import com.jetbrains.sourceglider.atttributes.Attribute

interface Console {
  /** What was printed so far. */
  val content: String

  fun print(str: String?)

  fun println()

  fun println(str: String?)

  fun printAttribute(attribute: Attribute?)
}
