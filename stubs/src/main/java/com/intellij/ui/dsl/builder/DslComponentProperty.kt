// Stand-in for the host platform's UI DSL component properties: client-property keys a component
// sets to tune how the DSL lays it out (the plain layout here reads none of them).
package com.intellij.ui.dsl.builder

import com.intellij.openapi.util.Key

object DslComponentProperty {
  /** Set to true on a component that wants no gap below it. */
  @JvmField
  val NO_BOTTOM_GAP: Key<Boolean> = Key.create("dsl.noBottomGap")
}
