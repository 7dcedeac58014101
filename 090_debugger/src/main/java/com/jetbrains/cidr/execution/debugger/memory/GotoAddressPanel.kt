/*
 * Builds the address bar shown above a memory view editor. It holds a gutter-aligned label and an
 * input component whose callback turns an address into a document position, moves the editor there
 * and, for hexdump data, highlights either one character or the awaited address range. createFor
 * builds a panel only when the document's data provider is a CidrDebuggerDataProvider, and takes
 * the debug process from that provider. setSeparatorOffset sizes the label area to a given offset
 * and swaps the nearest ancestor SideBorder for one whose bottom line starts past that offset.
 */
package com.jetbrains.cidr.execution.debugger.memory

import com.intellij.codeInsight.highlighting.HighlightManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.ui.JBColor
import com.intellij.ui.SideBorder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.evaluation.CidrPhysicalValue

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Graphics

import javax.swing.JComponent
import javax.swing.JLabel

/**
 * A panel that allows the user to navigate to a specified memory address.
 */
internal class GotoAddressPanel(
  editor: Editor,
  parentDisposable: Disposable,
  memoryDoc: CidrMemoryDoc<*>,
  process: CidrDebugProcess,
) : BorderLayoutPanel() {
  /**
   * An OpenFileDescriptor is navigated inside this very editor, and focus is handed back to the
   * editor's content. Any other navigatable uses its own navigation.
   */
  val inputComponent: GotoAddressInputComponent = GotoAddressInputComponent(process, parentDisposable) { address, range ->
    val position = memoryDoc.getAddressPosition(address)
    val navigatable = position.createNavigatable(process.project)
    if (navigatable is OpenFileDescriptor) {
      navigatable.navigateIn(editor)
      IdeFocusManager.getInstance(editor.project).requestFocus(editor.contentComponent, true)
    } else {
      navigatable.navigate(true)
    }
    // Only hexdump providers get a highlight. With no usable range, a single character is marked
    // (position offset 40 gives 40..41). Otherwise the span runs from the start position to two
    // past the end position (end offset 100 gives an end of 102).
    if (memoryDoc.dataProvider is CidrDebuggerHexdumpDataProvider) {
      val iRange = range.await()?.checkNotEmpty()
      if (iRange == null) {
        val tRange = TextRange(position.offset, position.offset + 1)
        highlightEditorRange(editor, tRange.startOffset, tRange.endOffset)
      } else {
        val (positionStart, positionEnd) = memoryDoc.getRangePositionsAndFetchInside(iRange)
        val tRange = TextRange(positionStart.offset, positionEnd.offset + 2)
        highlightEditorRange(editor, tRange.startOffset, tRange.endOffset)
      }
    }
  }
  private val gutterOffsetPanel = BorderLayoutPanel()
  /**
   * The combo box insets are read once, at construction, and later used for alignment and width
   * math.
   */
  private val inputComboBoxInsets = inputComponent.expressionInput.comboBox.insets

  // Bottom line that leaves the first noLineWidth pixels undrawn
  private val bottomLineBorder = object : SideBorder(JBColor.border(), SideBorder.BOTTOM) {
    // Set by fixupParentBottomLineBorder just before this border is installed.
    var noLineWidth = 0

    override fun paintBorder(c: Component, g: Graphics, x: Int, y: Int, width: Int, height: Int) {
      g.color = JBColor.border()
      // Paints a one-pixel row at the bottom edge that starts noLineWidth in; with x 0, width 300
      // and noLineWidth 80, it covers 80 to 300.
      g.fillRect(x + noLineWidth, y + height - 1, width - noLineWidth, 1)
    }
  }

  /**
   * Only navigateToValue changes this value.
   */
  var lastNavigatedValue: CidrPhysicalValue? = null
    private set

  init {
    val label = JLabel().apply {
      text = CidrDebuggerBundle.message("debug.memory.view.panel.address.label")
      labelFor = inputComponent
      foreground = EditorColorsManager.getInstance().globalScheme.getColor(EditorColors.LINE_NUMBERS_COLOR) ?: JBColor.foreground()
    }
    // The left and right padding subtracts the combo's left inset, so the label's right edge lines
    // up with the visible input field.
    gutterOffsetPanel.border = JBUI.Borders.empty(0, 8 - inputComboBoxInsets.left)
    gutterOffsetPanel.add(BorderLayout.EAST, label)

    border = JBUI.Borders.empty(1, 0, 1, 10)
    addToLeft(gutterOffsetPanel)
    addToCenter(inputComponent)
  }

  fun navigateToValue(value: CidrPhysicalValue, takeAddressIfNeeded: Boolean = false) {
    inputComponent.navigateToValue(value, takeAddressIfNeeded)
    lastNavigatedValue = value
  }

  /**
   * Sizes the area left of the input so that it ends at [value].
   * The address label is hidden when it does not fit.
   */
  fun setSeparatorOffset(value: Int) {
    // For example, value 120 with insets 0 and a combo inset of 3 gives a label width of 117.
    val labelWidth = value - insets.left - inputComboBoxInsets.left
    gutterOffsetPanel.preferredSize = Dimension(gutterOffsetPanel.preferredSize).apply {
      width = labelWidth
    }
    // Index 0 is the label, the only child added in init.
    val label = gutterOffsetPanel.getComponent(0)
    label.isVisible = label.preferredSize.width <= labelWidth

    fixupParentBottomLineBorder(value)
    revalidate()
  }

  /**
   * Walks up from the [GotoAddressPanel] to the first component that has a [SideBorder]
   * and replaces that border with [bottomLineBorder].
   */
  private fun fixupParentBottomLineBorder(noLineWidth: Int) {
    // Only the first SideBorder found going up the parents is replaced. If there is none, nothing
    // changes. Every call reuses the same border instance.
    var c: JComponent? = this
    while (c != null) {
      if (c.border is SideBorder) {
        bottomLineBorder.noLineWidth = noLineWidth
        c.border = bottomLineBorder
        c.repaint()
        break
      }
      c = c.parent as? JComponent
    }
  }

  /**
   * Falls back to the tooltip action background when the scheme defines no gutter color.
   */
  override fun getBackground(): Color {
    return EditorColorsManager.getInstance().globalScheme.getColor(EditorColors.GUTTER_BACKGROUND)
           ?: UIUtil.getToolTipActionBackground()
  }

  fun getPreferredFocusedComponent(): JComponent? {
    return inputComponent.expressionInput.preferredFocusedComponent
  }

  companion object {
    val GOTO_ADDRESS_HISTORY_ID: String = GotoAddressPanel::class.java.canonicalName

    @JvmField
    val GOTO_ADDRESS_FILE_EDITOR_KEY: Key<GotoAddressPanel> = Key("cidr.debugger.memory.GotoAddressPanel.GOTO_ADDRESS_EDITOR_KEY")

    @JvmStatic
    fun createFor(editor: Editor, parentDisposable: Disposable, memoryDoc: CidrMemoryDoc<*>): GotoAddressPanel? {
      // Returns null for any provider that is not a debugger provider, because the process comes
      // from it.
      val dataProvider = (memoryDoc.dataProvider as? CidrDebuggerDataProvider) ?: return null
      return GotoAddressPanel(editor, parentDisposable, memoryDoc, dataProvider.process)
    }

    private fun highlightEditorRange(editor: Editor, startOffset: Int, endOffset: Int) {
      HighlightManager.getInstance(editor.project).addRangeHighlight(editor, startOffset, endOffset, EditorColors.SEARCH_RESULT_ATTRIBUTES,
                                                                     false, null)
    }
  }
}
