// Stand-in for the host platform's UI DSL text area sizing: Cell<JTextArea>.columns and rows.
@file:JvmName("TextAreaCells")
package com.intellij.ui.dsl.builder

import javax.swing.JTextArea

fun <T : JTextArea> Cell<T>.columns(columns: Int): Cell<T> {
  component.columns = columns
  return this
}

fun <T : JTextArea> Cell<T>.rows(rows: Int): Cell<T> {
  component.rows = rows
  return this
}
