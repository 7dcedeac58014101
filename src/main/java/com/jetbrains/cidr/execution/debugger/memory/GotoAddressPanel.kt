/*
 * Puts an address bar above a memory-view editor, with a label on the left and an address input
 * next to it. When the input yields an address, the callback moves the editor to it and loads that
 * memory region. For hexdump providers it then highlights the target's byte range, replacing the
 * previous highlight. setSeparatorOffset keeps the label column as wide as the editor gutter and
 * reshapes the parent's bottom border to match. createFor builds a panel only when the document's
 * data provider is a CidrDebuggerDataProvider, because the panel needs that provider's process.
 */
package com.jetbrains.cidr.execution.debugger.memory

import com.intellij.codeInsight.highlighting.HighlightManager
import com.intellij.codeInsight.highlighting.HighlightManagerImpl
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.ui.JBColor
import com.intellij.ui.SideBorder
import com.intellij.ui.util.width
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.impl.XSourcePositionEx
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.evaluation.CidrPhysicalValue
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Insets
import javax.swing.JComponent
import javax.swing.JLabel

class GotoAddressPanel internal constructor(
  private val editor: Editor,
  parentDisposable: Disposable,
  private val memoryDoc: CidrMemoryDoc<*>,
  private val process: CidrDebugProcess,
) : BorderLayoutPanel() {
  val inputComponent: GotoAddressInputComponent
  private val gutterOffsetPanel: BorderLayoutPanel
  private val inputComboBoxInsets: Insets
  private val bottomLineBorder: BottomLineBorder = BottomLineBorder()

  init {
    // The callback gets the address plus a deferred range. Navigation runs first, so the editor
    // moves before the memory load or the range wait finishes.
    inputComponent = GotoAddressInputComponent(process, parentDisposable, memoryDoc) { address, rangeDeferred ->
      val addressPosition: XSourcePositionEx = navigateTo(address)
      // loadAddress hands the lambda's result back as loadedRegion. The caret moves to the
      // address's exact offset only if it already sits inside the loaded region's text.
      val loadedRegion = memoryDoc.loadAddress(address) { docRegion ->
        if (docRegion.textRange.contains(editor.getCaretModel().getOffset())) {
          val offset = docRegion.getOffsetInDocument(address)
          editor.getCaretModel().moveToOffset(offset)
          editor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE)
        }

        docRegion
      }
      // Highlighting is skipped when the address could not be loaded. It also applies only to
      // hexdump data providers.
      if (loadedRegion == null || memoryDoc.dataProvider !is CidrDebuggerHexdumpDataProvider) {
        return@GotoAddressInputComponent
      }
      // Any deferred result that the checkNotEmpty call passes on is used as the range to
      // highlight.
      val range: AddressRange? = rangeDeferred.await()?.checkNotEmpty()
      // With no range, one character at the navigated position is highlighted.
      val textRange: TextRange = if (range == null) {
        TextRange(addressPosition.offset, addressPosition.offset + 1)
      } else {
        // If the start address can't be loaded, the highlight starts at the navigated position
        // instead.
        val startOffset = memoryDoc.loadAddress(range.start) { region ->
          region.getOffsetInDocument(range.start)
        } ?: addressPosition.offset

        // If the end address can't be loaded, the end falls back to one past the start. The range
        // then comes out three characters long.
        val endOffset = memoryDoc.loadAddress(range.endInclusive) { region ->
          region.getOffsetInDocument(range.endInclusive)
        } ?: (startOffset + 1)

        // The range runs two characters past the last address's offset. For example, start 100 and
        // end 130 give the text range 100 to 132.
        TextRange(startOffset, endOffset + 2)
      }
      highlightEditorRange(editor, process.project, textRange.startOffset, textRange.endOffset)
    }
    val settingActions = memoryDoc.options.getOptionActions(memoryDoc)
    if (!settingActions.isEmpty()) {
      val cidrMemoryDocOptions = CidrMemoryDocOptionsGroup(settingActions)
      // The options group lives as long as parentDisposable.
      Disposer.register(parentDisposable, cidrMemoryDocOptions)
      val toolbar = ActionManager.getInstance().createActionToolbar(ActionPlaces.DEBUGGER_TOOLBAR,
                                                                    DefaultActionGroup(cidrMemoryDocOptions), true)
      // The toolbar's actions use the input component as their context.
      toolbar.setTargetComponent(inputComponent)
      inputComponent.addToRight(toolbar.getComponent())
    }

    this.gutterOffsetPanel = BorderLayoutPanel()
    // These insets are read once here. Both the label padding and setSeparatorOffset use them.
    inputComboBoxInsets = inputComponent.expressionInput.comboBox.insets
    val label = JLabel()
    label.setText(CidrDebuggerBundle.message("debug.memory.view.panel.address.label"))
    label.setLabelFor(inputComponent)
    label.setForeground(
      EditorColorsManager.getInstance().getGlobalScheme()
        .getColor(EditorColors.LINE_NUMBERS_COLOR) ?: JBColor.foreground()
    )

    // The horizontal padding is 8 minus the combo box's left inset, applied on both sides. A left
    // inset of 3 gives 5 pixels each side, so the text lines up with the combo box content.
    gutterOffsetPanel.setBorder(JBUI.Borders.empty(0, 8 - inputComboBoxInsets.left))
    gutterOffsetPanel.add(BorderLayout.EAST, label)
    setBorder(JBUI.Borders.empty(1, 0, 1, 10))
    addToLeft(gutterOffsetPanel)
    addToCenter(inputComponent)
  }

  /** The value this panel was last asked to navigate to; a panel that takes over the view starts there. */
  var lastNavigatedValue: CidrPhysicalValue? = null
    private set

  fun navigateToValue(
    value: CidrPhysicalValue,
    takeAddressIfNeeded: Boolean = false,
  ) {
    // The value is recorded before delegating, so it is kept even if navigation fails.
    lastNavigatedValue = value
    inputComponent.navigateToValue(value, takeAddressIfNeeded)
  }

  fun showAddress(address: Address) {
    inputComponent.showAddress(address)
  }

  fun showExpression(expression: XExpression) {
    inputComponent.showExpression(expression)
  }

  fun navigateToAddress(address: Address, expression: XExpression) {
    inputComponent.navigateToAddress(address, expression)
  }

  /**
   * Returns the position so the caller can fall back to its offset for highlighting.
   */
  internal fun navigateTo(address: Address): XSourcePositionEx {
    val addressPosition = memoryDoc.getAddressPosition(address)
    val navigatable = addressPosition.createNavigatable(process.project)
    // A file descriptor opens in this panel's own editor, which then takes focus. Any other
    // navigatable navigates by itself.
    if (navigatable is OpenFileDescriptor) {
      navigatable.navigateIn(editor)
      IdeFocusManager.getInstance(editor.getProject()).requestFocus(editor.getContentComponent(), true)
    } else {
      navigatable.navigate(true)
    }
    return addressPosition
  }

  fun showError(@NlsContexts.Label error: String) {
    inputComponent.showError(error)
  }

  fun setSeparatorOffset(value: Int) {
    // For example, a value of 60 with no left inset on the panel and a combo inset of 3 gives a
    // label panel 57 wide.
    val borders = getInsets().left + inputComboBoxInsets.left
    val labelPanelWidth = value - borders
    val dimension = Dimension(gutterOffsetPanel.getPreferredSize())
    dimension.width = labelPanelWidth
    gutterOffsetPanel.setPreferredSize(dimension)
    val label = gutterOffsetPanel.getComponent(0)
    val labelPanelBorders = gutterOffsetPanel.insets.width
    // The label hides when it cannot fit in the panel width minus the panel's horizontal insets.
    // With padding of 5 each side, that leaves 47 pixels in the example above.
    label.setVisible(label.getPreferredSize().width <= labelPanelWidth - labelPanelBorders)
    fixupParentBottomLineBorder(value)
    revalidate()
  }

  // Replaces the first SideBorder found up the parent chain with a bottom line that skips the gutter part
  private fun fixupParentBottomLineBorder(noLineWidth: Int) {
    // Parents that are not JComponents end the walk. If no SideBorder is found, the borders are
    // left unchanged.
    var c: JComponent? = this
    do {
      if (c!!.getBorder() is SideBorder) {
        bottomLineBorder.setNoLineWidth(noLineWidth)
        c.setBorder(bottomLineBorder)
        c.repaint()
        return
      }
    } while ((c.getParent() as? JComponent).also { c = it } != null)
  }

  /**
   * The background comes from the editor scheme's gutter colour, so the bar blends with the
   * gutter. The tooltip action background is used when that colour is missing.
   */
  override fun getBackground(): Color {
    val globalScheme = EditorColorsManager.getInstance().globalScheme
    return globalScheme.getColor(EditorColors.GUTTER_BACKGROUND) ?: UIUtil.getToolTipActionBackground()
  }

  val preferredFocusedComponent: JComponent?
    get() = inputComponent.expressionInput.preferredFocusedComponent

  companion object {
    /**
     * Key under which the panel is stored for the memory file editor.
     */
    @JvmField
    val GOTO_ADDRESS_FILE_EDITOR_KEY: Key<GotoAddressPanel> = Key<GotoAddressPanel>(
      "cidr.debugger.memory.GotoAddressPanel.GOTO_ADDRESS_EDITOR_KEY"
    )

    /**
     * History id for the address input, based on the class's canonical name.
     */
    val GOTO_ADDRESS_HISTORY_ID: String = GotoAddressPanel::class.java.getCanonicalName()

    /**
     * Marks the highlighter that this panel added, so the next highlight can find and remove it.
     */
    private val HIGHLIGHTED_RANGE_KEY = Key.create<Boolean?>("CidrGotoAddressPanel.highlightedRange")

    @JvmStatic
    fun createFor(
      editor: Editor,
      parentDisposable: Disposable,
      memoryDoc: CidrMemoryDoc<*>,
    ): GotoAddressPanel? {
      val dataProvider = memoryDoc.dataProvider
      // Only debugger data providers can supply the process the panel needs. Other providers get
      // no panel.
      if (dataProvider !is CidrDebuggerDataProvider) {
        return null
      }
      return GotoAddressPanel(editor, parentDisposable, memoryDoc, dataProvider.process)
    }

    private fun highlightEditorRange(editor: Editor, project: Project, startOffset: Int, endOffset: Int) {
      val highlightManager = HighlightManager.getInstance(project) as HighlightManagerImpl
      // The range is inclusive, so an offset equal to the text length is allowed. Offsets outside
      // the document cancel the highlight.
      val textRange = IntRange(0, editor.document.getTextLength())
      if (startOffset !in textRange || endOffset !in textRange) {
        return
      }
      // Only one range highlight is kept: drop the previously added ones
      for (highlighter in highlightManager.getHighlighters(editor)) {
        if (highlighter.getUserData<Boolean?>(HIGHLIGHTED_RANGE_KEY) == true) {
          highlightManager.removeSegmentHighlighter(editor, highlighter)
        }
      }

      val addedHighlighters = ArrayList<RangeHighlighter>()
      highlightManager.addRangeHighlight(
        editor,
        startOffset,
        endOffset,
        EditorColors.SEARCH_RESULT_ATTRIBUTES,
        false,
        addedHighlighters
      )
      // The new highlighter is tagged only when exactly one was added. Otherwise it won't be
      // removed by the next call.
      val highlighter = addedHighlighters.singleOrNull()
      highlighter?.putUserData<Boolean?>(HIGHLIGHTED_RANGE_KEY, true)
    }
  }
}
