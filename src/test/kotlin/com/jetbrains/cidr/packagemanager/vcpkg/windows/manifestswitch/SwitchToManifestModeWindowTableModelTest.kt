/*
 * Builds a `SwitchToManifestModeWindowTableModel` from two rows and reads cells back through the
 * Swing table-model calls. It checks what each of the three columns returns, and that only the
 * check-box column is editable.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.windows.manifestswitch

import com.intellij.openapi.observable.properties.AtomicProperty
import com.jetbrains.cidr.packagemanager.vcpkg.parser.VcpkgOutputParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The table of installed packages offered for vcpkg.json: a check box, the name and the version. */
class SwitchToManifestModeWindowTableModelTest {
  @Test
  fun rowsShowTheChoiceNameAndVersionAndOnlyTheChoiceCanBeEdited() {
    val zlib = SwitchToManifestModeWindowTableData(AtomicProperty(true), "zlib", VcpkgOutputParser.parseVersionWithPort("1.3.1#2"))
    val fmt = SwitchToManifestModeWindowTableData(AtomicProperty(false), "fmt", null)
    val model = SwitchToManifestModeWindowTableModel(listOf(zlib, fmt))

    // Column 0 returns the row's `AtomicProperty` instance itself, not a copy of its boolean.
    assertSame(zlib.isSelected, model.getValueAt(0, 0))
    // The version parsed from "1.3.1#2" is shown again as "1.3.1#2", with its port revision kept.
    assertEquals(listOf("zlib", "1.3.1#2"), listOf(model.getValueAt(0, 1), model.getValueAt(0, 2)))
    // A row with no version shows null in column 2.
    assertEquals(listOf("fmt", null), listOf(model.getValueAt(1, 1), model.getValueAt(1, 2)))
    // The check box is editable even on a row whose box is unchecked.
    assertTrue(model.isCellEditable(1, 0))
    assertFalse(model.isCellEditable(1, 1))
  }
}
