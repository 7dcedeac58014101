/*
 * Exercises the combo box helpers on a JComboBox backed by a mutable model.
 * rememberAsExecutableFile turns path text into a File but adds it to the model only when the file
 * is executable. updateComboModel adds and selects an item. Items made by createMaybeInvalidItem
 * read as having no value, keep their text as the invalid value, and BaseListRenderer shows that
 * text.
 */
package com.jetbrains.cidr.ui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path
import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox
import javax.swing.JList

class ComboBoxModelTest {
  /**
   * Combines DefaultComboBoxModel with MutableComboBoxModelEx, giving the extension functions a
   * model they can add to and select in.
   */
  private class Model : DefaultComboBoxModel<Any?>(), MutableComboBoxModelEx<Any?>

  @Test
  fun onlyExistingExecutablesAreRemembered(@TempDir dir: Path) {
    val tool = File(dir.toFile(), "tool").apply { writeText("#!/bin/sh\n"); setExecutable(true) }
    val plain = File(dir.toFile(), "notes.txt").apply { writeText("x") }
    val comboBox = JComboBox<Any?>(Model())

    /**
     * rememberAsExecutableFile returns a File for any non-blank path, whether or not the file is
     * executable. Only the executable file ends up in the model, and a blank path gives null.
     */
    assertEquals(tool, comboBox.rememberAsExecutableFile(tool.path))
    assertEquals(plain, comboBox.rememberAsExecutableFile(plain.path))
    assertNull(comboBox.rememberAsExecutableFile("  "))
    assertEquals(listOf<Any?>(tool), (0 until comboBox.model.size).map { comboBox.model.getElementAt(it) })

    /**
     * updateComboModel adds and selects plain even though it is not executable, which brings the
     * size from 1 to 2.
     */
    comboBox.updateComboModel(plain)
    assertEquals(plain, comboBox.selectedItemValue)
    assertEquals(2, comboBox.model.size)
  }

  @Test
  fun invalidItemsReadAsNoValueAndRenderAsErrors() {
    val comboBox = JComboBox<Any?>(Model())
    // Wrapping the text "gone" around a null value gives an item whose selectedItemValue is null
    // while selectedInvalidItemValue keeps the text.
    comboBox.updateComboModel(null.createMaybeInvalidItem("gone"))
    assertNull(comboBox.selectedItemValue)
    assertEquals("gone", comboBox.selectedInvalidItemValue)

    val renderer = BaseListRenderer()
    renderer.getListCellRendererComponent(JList(arrayOf<Any>("x")), comboBox.selectedItem, 0, false, false)
    assertEquals("gone", renderer.component.toString())
  }
}
