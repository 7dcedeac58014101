// Stand-in for the host platform's UI DSL cell predicates (Cell<AbstractButton>.selected).
package com.intellij.ui.dsl.builder

import com.intellij.ui.layout.ComponentPredicate
import javax.swing.AbstractButton

val Cell<AbstractButton>.selected: ComponentPredicate
  get() {
    val button = component
    return object : ComponentPredicate() {
      override fun invoke(): Boolean = button.isSelected

      override fun addListener(listener: (Boolean) -> Unit) {
        button.addChangeListener { listener(button.isSelected) }
      }
    }
  }

/** The label of a row that shows no label text but keeps the label column. */
const val EMPTY_LABEL: String = ""
