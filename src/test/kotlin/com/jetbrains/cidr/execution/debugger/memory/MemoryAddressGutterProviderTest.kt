package com.jetbrains.cidr.execution.debugger.memory

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.ide.CopyPasteManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.awt.datatransfer.DataFlavor

class MemoryAddressGutterProviderTest {
  @Test
  fun `the gutter shows each line's address, copies it, and hides the addresses into tooltips until clicked`() {
    val editor = EditorFactory.getInstance().createViewer(DocumentImpl("a\nb\n"), null)
    val gutter = MemoryAddressGutterProvider(object : MemoryLineInfoProvider {
      override fun getAddressForLine(line: Int) = if (line == 1) Address.fromUnsignedLong(0x1000) else null
    })
    // The address is written in hex with a leading space.
    assertEquals(" 0x1000", gutter.getLineText(1, editor))
    // A line without an address is blank and 19 spaces wide.
    assertEquals(" ".repeat(19), gutter.getLineText(0, editor))

    val event = AnActionEvent.createFromDataContext("test", null, SimpleDataContext.builder().add(CommonDataKeys.EDITOR, editor).build())
    // The first popup action copies the address and the second is the show-or-hide toggle.
    val (copy, toggle) = gutter.getPopupActions(1, editor)
    copy.actionPerformed(event)
    assertEquals("0x1000", CopyPasteManager.getInstance().contents!!.getTransferData(DataFlavor.stringFlavor))

    (toggle as ToggleAction).setSelected(event, false)
    assertEquals(" ", gutter.getLineText(1, editor))
    assertEquals("0x1000", gutter.getToolTip(1, editor))
    // Clicking the line shows the address again and removes the tooltip.
    gutter.doAction(1)
    assertEquals(" 0x1000", gutter.getLineText(1, editor))
    assertNull(gutter.getToolTip(1, editor))
  }
}
