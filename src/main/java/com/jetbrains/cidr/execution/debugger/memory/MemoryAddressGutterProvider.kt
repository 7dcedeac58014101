/*
 * Supplies the memory view's editor gutter, showing each line's address from
 * MemoryLineInfoProvider. When addresses are hidden, each line shows a single space and the
 * address moves to the tooltip. Clicking the gutter turns addresses back on. The line popup offers
 * copying the line's address and toggling the display. Every change to isShowingAddresses is
 * followed by a gutter revalidation, since the gutter text is only re-read then.
 */
package com.jetbrains.cidr.execution.debugger.memory

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.EditorGutterAction
import com.intellij.openapi.editor.TextAnnotationGutterProvider
import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.ide.CopyPasteManager
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import java.awt.Color
import java.awt.Cursor
import java.awt.datatransfer.StringSelection

class MemoryAddressGutterProvider(val model : MemoryLineInfoProvider) : TextAnnotationGutterProvider, EditorGutterAction {

  private val toggleShowAddressesAction = ToggleShowAddressesAction()

  /**
   * State shared by the text, tooltip, cursor and both popup actions; it is the same for every
   * editor that uses this provider.
   */
  var isShowingAddresses : Boolean = true

  override fun getLineText(line : Int, editor : Editor) = if (isShowingAddresses) {
    // A line with no address gets blank padding instead of an empty string.
    model.getAddressForLine(line)?.let{" $it"} ?: " ".repeat(19)
  } else {
    " "
  }

  override fun getToolTip(line : Int, editor : Editor) = if (isShowingAddresses) {
    // The address is already visible as text, so no tooltip is given.
    null
  } else {
    model.getAddressForLine(line)?.toString()
  }


  override fun getStyle(line : Int, editor : Editor): EditorFontType = EditorFontType.BOLD

  override fun getColor(line : Int, editor : Editor): ColorKey? = EditorColors.LINE_NUMBERS_COLOR

  override fun getBgColor(line : Int, editor : Editor): Color? = null

  override fun getPopupActions(line : Int, editor : Editor): List<AnAction> {
    // The address is captured when the popup is built, and the toggle action instance is reused.
    return listOf(CopyAddressAction(model.getAddressForLine(line)), toggleShowAddressesAction)
  }

  override fun gutterClosed() = Unit

  override fun doAction(lineNum : Int) {
    if (!isShowingAddresses) {
      isShowingAddresses = true
      // doAction gets no editor, so every open editor's gutter is revalidated.
      updateAllEditors()
    }
  }

  override fun getCursor(lineNum : Int): Cursor {
    // The hand cursor appears only while a click would reveal the addresses.
    return Cursor.getPredefinedCursor(if(!isShowingAddresses) Cursor.HAND_CURSOR else Cursor.DEFAULT_CURSOR)
  }

  private fun updateAllEditors() {
    EditorFactory.getInstance().allEditors.forEach { updateEditor(it) }
  }

  private fun updateEditor(editor : Editor) {
    (editor.gutter as EditorGutterComponentEx).revalidateMarkup()
  }

  private inner class ToggleShowAddressesAction :
      ToggleAction(CidrDebuggerBundle.message("action.show.addresses.text")) {
    override fun isSelected(e : AnActionEvent) = isShowingAddresses

    override fun setSelected(e : AnActionEvent, state : Boolean) {
      isShowingAddresses = state
      // Only the editor from the event context is refreshed; the !! throws if the context holds no
      // editor.
      updateEditor(CommonDataKeys.EDITOR.getData(e.dataContext)!!)
    }
  }

  private inner class CopyAddressAction(val address : Address?)
    : AnAction(CidrDebuggerBundle.messagePointer("debug.memory.addess.copy.address")) {

    override fun update(e : AnActionEvent) {
      // Disabled for lines without an address.
      e.presentation.isEnabled = (address != null)
    }

    override fun actionPerformed(e : AnActionEvent) {
      CopyPasteManager.getInstance().setContents(StringSelection(address?.toString() ?: ""))
    }
  }
}
