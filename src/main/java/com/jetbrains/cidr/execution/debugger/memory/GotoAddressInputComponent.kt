/*
 * A debugger memory-view toolbar in which the user types a hex address, a qualified address or an
 * expression, and which turns that input into an Address. The address, plus a lazily computed
 * address range, is passed to resultConsumer. Every entry point (the Evaluate button, Enter,
 * navigateToValue, navigateToAddress) goes through launchEvaluationAction, so work runs only while
 * the session is suspended and the button stays disabled until it finishes. Typed text is tried in
 * order: first as a plain hex address, then as a qualified address that may hand off to another
 * hexdump document, and only then as an expression that the debugger evaluates and that must yield
 * a pointer. The companion builds the derived '&', '*' and sizeof expressions, and
 * IntentionActions exposes the status label's quick fix in the input editor's intention menu.
 */
package com.jetbrains.cidr.execution.debugger.memory

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.IntentionMenuContributor
import com.intellij.codeInsight.daemon.impl.ShowIntentionsPass
import com.intellij.ide.setToolTipText
import com.intellij.lang.Language
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.psi.PsiFile
import com.intellij.ui.components.DropDownLink
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.panels.HorizontalLayout
import com.intellij.ui.dsl.listCellRenderer.listCellRenderer
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.impl.breakpoints.XExpressionImpl
import com.intellij.xdebugger.impl.ui.DebuggerUIUtil
import com.intellij.xdebugger.impl.ui.XDebuggerExpressionComboBox
import com.jetbrains.cidr.execution.CidrDebuggerBundle.message
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.CidrDebuggerUsagesCollector
import com.jetbrains.cidr.execution.debugger.CidrDebuggerUtil
import com.jetbrains.cidr.execution.debugger.CidrEvaluationException
import com.jetbrains.cidr.execution.debugger.CidrEvaluator
import com.jetbrains.cidr.execution.debugger.computeValueData
import com.jetbrains.cidr.execution.debugger.evaluate
import com.jetbrains.cidr.execution.debugger.evaluation.CidrEvaluatedValue
import com.jetbrains.cidr.execution.debugger.evaluation.CidrPhysicalValue
import com.jetbrains.cidr.execution.debugger.getCurrentPositionMixedModeAware
import com.jetbrains.cidr.execution.debugger.getMemoryViewPanel

import java.awt.Dimension
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent

import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer
import javax.swing.SwingUtilities

import kotlin.coroutines.CoroutineContext
import kotlin.text.Regex

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.jetbrains.concurrency.await

/**
 * The component is its own CoroutineScope, so the launch calls below run on the EDT with the
 * default modality taken from coroutineContext.
 */
class GotoAddressInputComponent(
  private val process: CidrDebugProcess,
  parentDisposable: Disposable,
  private val memoryDoc: CidrMemoryDoc<*>,
  private val resultConsumer: suspend (Address, Deferred<AddressRange?>) -> Unit,
) : BorderLayoutPanel(16, 0), CoroutineScope {

  private val session = process.session

  val expressionInput: XDebuggerExpressionComboBox = ExpressionInput(
    project = process.project,
    editorsProvider = process.editorsProvider,
    historyId = GotoAddressPanel.GOTO_ADDRESS_HISTORY_ID,
    sourcePosition = session.getCurrentPositionMixedModeAware(),
  ).also {
    // The editor-release workaround is skipped in unit test mode.
    if (!ApplicationManager.getApplication().isUnitTestMode) {
      it.fixEditorNotReleasedFalsePositiveException(session.project, parentDisposable)
    }
  }

  /**
   * This is null when the process has no default qualifier or when this document is not a hexdump
   * document. The initial selection is the data provider's current qualifier, falling back to the
   * default, and choosing an item from the popup calls switchToQualifier.
   */
  private val qualifierLink: DropDownLink<AddressQualifier>? by lazy {
    val defaultQualifier = process.defaultAddressQualifier ?: return@lazy null
    if (!process.memory.isHexdumpDoc(memoryDoc)) return@lazy null
    val curQualifier = (memoryDoc.dataProvider as? CidrDebuggerDataProvider)?.addressQualifier ?: defaultQualifier
    object : DropDownLink<AddressQualifier>(curQualifier, { dropDownLink ->
      JBPopupFactory.getInstance().createPopupChooserBuilder(process.memory.hexdumpQualifiers)
        .setRenderer(dropDownLink.createRenderer())
        .setItemChosenCallback(::switchToQualifier)
        .createPopup()
    }) {
      override fun itemToString(item: AddressQualifier) = item.presentableName
      override fun createRenderer(): ListCellRenderer<in AddressQualifier> = listCellRenderer {
        text(value.presentableName)
        // A qualifier's optional description is rendered after its name in the grey foreground.
        value.description?.let {
          text(it) { foreground = this.greyForeground }
        }
      }
    }.also {
      setToolTipText(it, HtmlChunk.text(message("debug.memory.view.panel.qualifier.tooltip")))
    }
  }

  /**
   * This is null when the process has no qualifier name. Calling setLabelFor reads qualifierLink,
   * which forces that lazy value to be created.
   */
  private val qualifierLabel: JBLabel? by lazy {
    val defaultQualifierName = process.addressQualifierName ?: return@lazy null
    JBLabel(message("debug.memory.view.panel.qualifier.label", defaultQualifierName))
      .also {
        it.setLabelFor(qualifierLink)
        it.foreground = UIUtil.getContextHelpForeground()
      }
  }

  private val evaluateButton = EvaluateButton(message("goto.address.evaluate.view.button"))
  private val addressLabel = AddressLabel()
  private val statusLabel = StatusLabel()

  override val coroutineContext = Dispatchers.EDT + ModalityState.defaultModalityState().asContextElement()

  /**
   * Holds the address last shown in addressLabel; switchToQualifier falls back to it when the
   * input text holds no parseable address.
   */
  private var shownAddress: Address? = null

  init {
    // The listener is tied to parentDisposable. Pausing and changing frames refresh the editor's
    // source position so that completion and evaluation follow the current frame, while stopping
    // and resuming clear any stale status.
    session.addSessionListener(object : XDebugSessionListener {
      override fun sessionStopped() {
        statusLabel.clear()
        updateEnabled()
      }

      override fun stackFrameChanged() = updateSourcePosition()

      override fun sessionPaused() {
        updateSourcePosition()
        statusLabel.clear()
        updateEnabled()
      }

      override fun sessionResumed() {
        statusLabel.clear()
      }
    }, parentDisposable)

    evaluateButton.addActionListener {
      performEvaluateAction()
    }

    // Enter is bound at WHEN_ANCESTOR_OF_FOCUSED_COMPONENT on the editor component, so it fires
    // while focus is anywhere inside the expression editor.
    expressionInput.editorComponent.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
      KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
      "enterStroke"
    )
    expressionInput.editorComponent.actionMap.put("enterStroke", object : AbstractAction() {
      override fun actionPerformed(e: ActionEvent) {
        val popup = expressionInput.comboBox.popup
        // While the combo popup is open, Enter only closes it, so confirming a history entry does
        // not start an evaluation at the same moment.
        if (popup != null && popup.isVisible) {
          popup.hide()
        } else {
          performEvaluateAction()
        }
      }
    })

    expressionInput.component.let {
      // Only the width is overridden, fixed at 190 scaled pixels; the preferred height is kept.
      it.preferredSize = Dimension(it.preferredSize).apply {
        width = JBUI.scale(190)
      }
    }

    addToLeft(JPanel(HorizontalLayout(8)).apply {
      add(expressionInput.component)
      // The label is added only together with the link, so a document without a qualifier link
      // shows neither of them.
      if (qualifierLink != null) {
        qualifierLabel?.let {
          add(it)
        }
        add(qualifierLink)
      }
      add(evaluateButton)
    })

    addToCenter(JPanel(HorizontalLayout(8)).apply {
      add(addressLabel)
      add(statusLabel)
    })
  }

  private fun updateSourcePosition() {
    // The update is posted to the EDT, so it runs on the UI thread whichever thread fires the
    // listener callback.
    ApplicationManager.getApplication().invokeLater {
      expressionInput.setSourcePosition(session.getCurrentPositionMixedModeAware())
    }
  }

  fun performEvaluateAction() = launchEvaluationAction {
    handleEnteredAddress()
  }

  /**
   * If the value yields no evaluation expression, nothing happens. When takeAddressIfNeeded is
   * true, a non-pointer value is retried at once as '&expression' instead of showing an error.
   */
  fun navigateToValue(value: CidrPhysicalValue, takeAddressIfNeeded: Boolean) {
    launchEvaluationAction {
      val expression = value.calculateEvaluationExpression().await() ?: return@launchEvaluationAction
      handleExistingValue(value, expression, takeAddressIfNeeded)
    }
  }

  /**
   * The address is passed as raw, so its range size is taken from sizeof(void *).
   */
  fun navigateToAddress(address: Address, expression: XExpression) {
    launchEvaluationAction {
      handleAddress(address, true, expression)
    }
  }

  /**
   * The method returns without launching when the session is not suspended. The finally block
   * re-allows the button even if the block throws or is cancelled, so one failure cannot leave it
   * disabled.
   */
  private fun launchEvaluationAction(block: suspend () -> Unit) {
    if (!updateEnabled()) return
    launch {
      setCanBeEnabledAndUpdate(false)
      try {
        block()
      } finally {
        setCanBeEnabledAndUpdate(true)
      }
    }
  }

  /**
   * updateEnabled runs after the flag changes, so the button state is recomputed from both the
   * flag and the suspension state.
   */
  private fun setCanBeEnabledAndUpdate(canBeEnabled: Boolean) = evaluateButton.setCanBeEnabled(canBeEnabled).let { updateEnabled() }

  /**
   * Returns whether the session is suspended, and refreshes the button's enabled state and its
   * running-state tooltip as a side effect.
   */
  private fun updateEnabled(): Boolean {
    val isSuspended = session.isSuspended
    evaluateButton.isEnabled = isSuspended
    evaluateButton.toolTipText = if (!isSuspended) message("debug.memory.view.panel.error.evaluationNotAvailableWhileRunning") else null
    return isSuspended
  }

  /**
   * The value's expression is put into the input first. The address is then handled as non-raw, so
   * the range size comes from sizeof(*expression).
   */
  private suspend fun handleExistingValue(value: CidrPhysicalValue, expression: XExpression, takeAddressIfNeeded: Boolean) {
    statusLabel.clear()
    expressionInput.setExpression(expression)
    val address = evaluateAddress(value, expression, takeAddressIfNeeded) ?: return
    handleAddress(address, false, expression)
  }

  fun showAddress(address: Address) {
    shownAddress = address
    addressLabel.showAddress(address)
  }

  fun showExpression(expression: XExpression) {
    expressionInput.setExpression(expression)
  }

  fun showError(@NlsContexts.Label error: String) {
    statusLabel.error(error)
  }

  /**
   * The old address and status are cleared first, so a failure later in this method leaves no
   * stale result on screen.
   */
  private suspend fun handleEnteredAddress() {
    CidrDebuggerUsagesCollector.logGotoAddressUsed(memoryDoc.dataProvider)

    addressLabel.clear()
    statusLabel.clear()

    val expression = getExpressionForEvaluation() ?: return
    // Plain hex text is used directly as a raw address, with no debugger evaluation.
    Address.parseHexStringOrNull(expression.expression)?.let { address ->
      return handleAddress(address, true, expression)
    }

    // In a hexdump document, a qualified address selects or creates the document for its
    // qualifier. If that document is a different one, movedToDocument hands the address to it and
    // this component stops.
    process.parseQualifiedAddress(expression.expression)?.let { (address, qualifier) ->
      if (process.memory.isHexdumpDoc(memoryDoc)) {
        val matchDoc = process.memory.getOrCreateHexdumpDoc(qualifier, address)
        if (movedToDocument(matchDoc, address, expression)) return
        // The qualified address belongs to this document itself
      }

      // This is reached when the current document is not a hexdump document or is itself the
      // matching one; the address is then handled as raw.
      return handleAddress(address, true, expression)
    }

    // Anything else is evaluated by the debugger, and the result must be a pointer; otherwise the
    // status label shows why.
    val value = evaluateExpression(expression) ?: return
    val address = evaluateAddress(value, expression) ?: return
    handleAddress(address, false, expression)
  }

  /**
   * Returns false only when the target is this same document. Otherwise it returns true even when
   * the hand-off fails: that happens when there is no memory view panel, when this component is
   * not that panel's input, or when showDocument refuses, and in those cases it shows an error
   * instead.
   */
  private fun movedToDocument(target: CidrMemoryDoc<*>, address: Address?, text: XExpression): Boolean {
    if (target === memoryDoc) {
      return false
    }

    val memoryViewPanel = process.getMemoryViewPanel()
    if (memoryViewPanel == null || memoryViewPanel.gotoAddressPanel.inputComponent != this ||
        !memoryViewPanel.showDocument(target, text, address)) {
      showError(message("debug.memory.view.panel.error.qualifierOnlyInMemoryView"))
    }
    return true
  }

  /**
   * When the text is a qualified address, it is rewritten with the new qualifier and the same
   * address. The address passed on falls back to plain hex text, then to shownAddress, and may end
   * up null.
   */
  private fun switchToQualifier(qualifier: AddressQualifier) {
    val inputExpression = expressionInput.expression

    val parsed = process.parseQualifiedAddress(inputExpression.expression)
    val newExpression = if (parsed != null) inputExpression.changeExpression(parsed.copy(qualifier = qualifier).render()) else inputExpression

    val targetDoc = process.memory.hexdumpDoc(qualifier)
    val address = parsed?.address ?: Address.parseHexStringOrNull(inputExpression.expression) ?: shownAddress
    movedToDocument(targetDoc, address, newExpression)
  }

  /**
   * The range is computed lazily and only if the consumer starts or awaits the Deferred. For
   * example, a size of 16 gives address..<address+16, while a null or non-positive size gives a
   * null range.
   */
  private suspend fun handleAddress(address: Address, isRawAddress: Boolean, expression: XExpression) {
    statusLabel.clear()
    showAddress(address)

    // The async runs in a new scope built from this component's EDT context.
    val rangeDeferred = CoroutineScope(this.coroutineContext).async(start = CoroutineStart.LAZY) {
      val size = evaluateSizeof(expression, isRawAddress)
      if (size != null && size > 0) address..<address.plus(size) else null
    }

    resultConsumer(address, rangeDeferred)
  }

  /**
   * A process without a CidrEvaluator yields a warning. Evaluation failures are shown as errors,
   * and in both cases the method returns null.
   */
  private suspend fun evaluateExpression(expression: XExpression): CidrEvaluatedValue? {
    val evaluator = process.evaluator as? CidrEvaluator
    if (evaluator == null) {
      statusLabel.warning(message("debug.memory.view.panel.error.evaluationNotAvailableInSelectedFrame"))
      return null
    }

    try {
      return evaluate(evaluator, expression, session.getCurrentPositionMixedModeAware())
    } catch (e: CidrEvaluationException) {
      statusLabel.error(message("debug.memory.view.panel.error.evaluationError", CidrDebuggerUtil.getExceptionMessage(e)))
      return null
    }
  }

  /**
   * A null pointerAddress means the value is not a pointer. The fix rewrites the input to its
   * address-of form, for example "buf" becoming "&buf" or "a + b" becoming "&(a + b)", and re-runs
   * the evaluate action. It is applied immediately when takeAddressIfNeeded is true, and otherwise
   * offered as a hint next to the error.
   */
  private suspend fun evaluateAddress(
    value: CidrPhysicalValue,
    expression: XExpression,
    takeAddressIfNeeded: Boolean = false,
  ): Address? {
    val valueData = try {
      value.computeValueData()
    } catch (e: CidrEvaluationException) {
      statusLabel.error(message("debug.memory.view.panel.error.evaluationError", CidrDebuggerUtil.getExceptionMessage(e)))
      return null
    }

    val address = valueData.pointerAddress
    if (address == null) {
      val targetExpression = expression.takeAddress().expression
      val takeAddress = {
        statusLabel.clear()
        expressionInput.setExpression(expression.changeExpression(targetExpression))
        performEvaluateAction()
      }
      if (takeAddressIfNeeded) {
        takeAddress()
      } else {
        statusLabel.error(message("debug.memory.view.panel.error.notAPointer"),
                          message("debug.memory.view.panel.hint.takeAddress", targetExpression) to Runnable { takeAddress() })
      }
      return null
    }
    return address
  }

  /**
   * Every failure here returns null without any status message, so the caller just gets no range.
   * A raw address measures sizeof(void *), and anything else measures sizeof(*expression). A
   * result that is not an integer also gives null.
   */
  private suspend fun evaluateSizeof(expression: XExpression, isRawAddress: Boolean): Int? {
    val evaluator = process.evaluator as? CidrEvaluator ?: return null
    val targetExpression = (if (isRawAddress) expression.getSizeofPointer() else expression.dereference().getSizeof())
    val value = try {
      evaluate(evaluator, targetExpression, session.getCurrentPositionMixedModeAware())
    } catch (e: CidrEvaluationException) {
      return null
    }
    val valueData = try {
      value.computeValueData()
    } catch (e: CidrEvaluationException) {
      return null
    }

    // customInfo, when it is an integer, is added to the evaluated size; for example, a
    // sizeof of 8 and customInfo "4" give 12.
    val shift = expression.customInfo?.toIntOrNull() ?: 0
    return valueData.value.toIntOrNull()?.plus(shift)
  }

  /**
   * Empty input marks the combo box outline as an error and returns null. Valid input clears the
   * outline and is saved to history before it is returned.
   */
  private fun getExpressionForEvaluation(): XExpression? {
    val expression = expressionInput.expression
    if (DebuggerUIUtil.isEmptyExpression(expression)) {
      expressionInput.comboBox.putClientProperty("JComponent.outline", "error")
      return null
    }
    expressionInput.comboBox.putClientProperty("JComponent.outline", null)
    expressionInput.saveTextInHistory()
    return expression
  }


  /**
   * Finds the enclosing input component from the host editor and adds the status label's
   * intention, such as the take-address hint, as an error fix in the intention menu.
   */
  class IntentionActions : IntentionMenuContributor {
    override fun collectActions(
      hostEditor: Editor,
      hostFile: PsiFile,
      intentions: ShowIntentionsPass.IntentionsInfo,
      passIdToShowIntentionsFor: Int,
      offset: Int,
    ) {
      val panel = SwingUtilities.getAncestorOfClass(GotoAddressInputComponent::class.java, hostEditor.component) as? GotoAddressInputComponent
                  ?: return
      val intentionAction = panel.statusLabel.getIntentionAction() ?: return
      intentions.errorFixesToShow.add(HighlightInfo.IntentionActionDescriptor(intentionAction, null, null, null, null, null, null, null))
    }
  }


  internal companion object {
    /**
     * Only the text changes; the language, customInfo and mode are carried over, so later steps
     * still see the same customInfo.
     */
    internal fun XExpression.changeExpression(expression: String): XExpression = XExpressionImpl(expression, language, customInfo, mode)

    internal fun XExpression.changeLanguage(language: Language?): XExpression = XExpressionImpl(expression, language, customInfo, mode)

    // Expressions that can take a leading '&' or '*' without parentheses
    private val SAFE_EXPRESSION_REGEX = Regex("""(?x) (?: \s* [*&] )* \s* [\w&&\D][\w]* (?: \s* \[ [\w&&\D][\w]* ] | \s* (?: \. | -> ) \s* [\w&&\D][\w]* )* \s*""")

    /**
     * The input is trimmed first. Text matching the regex is returned unchanged, for example
     * "p->next" or "arr[i]", while "a + b" becomes "(a + b)", so a prefix operator applies to the
     * whole expression.
     */
    private fun String.parenthesizeIfNeeded(): String =
      trim().let {
        if (it.matches(SAFE_EXPRESSION_REGEX)) it else """($it)"""
      }

    internal fun XExpression.takeAddress() = changeExpression("&" + expression.parenthesizeIfNeeded())

    internal fun XExpression.dereference() = changeExpression("*" + expression.parenthesizeIfNeeded())

    /**
     * The text is wrapped without parentheses checks, since the sizeof call already encloses it;
     * for example, dereferencing and then measuring "a + b" gives "sizeof(*(a + b))".
     */
    internal fun XExpression.getSizeof() = changeExpression("sizeof(${expression})")

    /**
     * The expression text is ignored; the result always measures the size of a pointer.
     */
    internal fun XExpression.getSizeofPointer() = changeExpression("sizeof(void *)")
  }
}
