// Stand-in for the host platform's UI DSL button listener: Cell<AbstractButton>.actionListener.
@file:JvmName("ButtonCells")
package com.intellij.ui.dsl.builder

import java.awt.event.ActionEvent
import javax.swing.AbstractButton

fun <T : AbstractButton> Cell<T>.actionListener(actionListener: (event: ActionEvent, component: T) -> Unit): Cell<T> {
  component.addActionListener { actionListener(it, component) }
  return this
}
