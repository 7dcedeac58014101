// Stand-in for the host platform's ImmediateConfigurable: the settings page part of an inlay hints provider, with its on/off cases.
package com.intellij.codeInsight.hints

import javax.swing.JComponent
import kotlin.reflect.KMutableProperty0

interface ImmediateConfigurable {
  /** One on/off case of the provider, kept in [property]. */
  class Case(val name: String, val id: String, val property: KMutableProperty0<Boolean>) {
    var value: Boolean
      get() = property.get()
      set(value) = property.set(value)
  }

  val cases: List<Case>
    get() = emptyList()

  val mainCheckboxText: String
    get() = ""

  fun createComponent(listener: ChangeListener): JComponent
}
