// Stand-in for the host platform's ComboboxSpeedSearch: typing in a combo box selects the first item whose text
// starts with what was typed.
package com.intellij.ui

import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.JComboBox

class ComboboxSpeedSearch(comboBox: JComboBox<*>) {
  private val typed = StringBuilder()

  init {
    comboBox.addKeyListener(object : KeyAdapter() {
      override fun keyTyped(e: KeyEvent) {
        if (e.keyChar.code == KeyEvent.VK_ESCAPE) {
          typed.setLength(0)
          return
        }
        typed.append(e.keyChar)
        val index = (0 until comboBox.itemCount).firstOrNull { comboBox.getItemAt(it).toString().startsWith(typed) }
        if (index != null) comboBox.selectedIndex = index
      }
    })
  }
}
