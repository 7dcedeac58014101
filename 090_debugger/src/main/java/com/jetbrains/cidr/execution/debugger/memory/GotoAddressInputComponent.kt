/*
 * Turns text typed into a debugger expression field into a memory Address and hands it to
 * resultConsumer, together with a lazily computed byte range. Pressing Enter or the button goes
 * through performEvaluateAction and launchEvaluationAction, which runs the work as a UI-thread
 * coroutine with the button held disabled. Text that parses as a hex address is used directly.
 * Anything else is evaluated by the debugger, and its pointer value becomes the address. Failures
 * and hints go to statusLabel, whose optional link IntentionActions also offers as an intention. A
 * session listener keeps the button state, the status text and the expression's source position in
 * step with pauses, resumes and stops.
 */
package com.jetbrains.cidr.execution.debugger.memory

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.IntentionMenuContributor
import com.intellij.codeInsight.daemon.impl.ShowIntentionsPass
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.icons.AllIcons
import com.intellij.lang.Language
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.AppUIExecutor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.coroutineDispatchingContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.vcs.changes.issueLinks.LinkMouseListenerBase
import com.intellij.psi.PsiFile
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.panels.HorizontalLayout
import com.intellij.util.ui.EmptyIcon
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.impl.XDebuggerUtilImpl
import com.intellij.xdebugger.impl.breakpoints.XExpressionImpl
import com.intellij.xdebugger.impl.ui.XDebuggerExpressionComboBox
import com.jetbrains.cidr.execution.CidrDebuggerBundle.message
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.CidrDebuggerUtil
import com.jetbrains.cidr.execution.debugger.CidrEvaluationException
import com.jetbrains.cidr.execution.debugger.CidrEvaluator
import com.jetbrains.cidr.execution.debugger.computeValueData
import com.jetbrains.cidr.execution.debugger.evaluate
import com.jetbrains.cidr.execution.debugger.evaluation.CidrEvaluatedValue
import com.jetbrains.cidr.execution.debugger.evaluation.CidrPhysicalValue
import java.awt.Dimension
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * resultConsumer is a suspend callback invoked on this component's UI context; the Deferred range
 * is lazy and is only computed once the consumer starts or awaits it.
 */
class GotoAddressInputComponent(
  private val process: CidrDebugProcess,
  parentDisposable: Disposable,
  private val resultConsumer: suspend (Address, Deferred<AddressRange?>) -> Unit
) : BorderLayoutPanel(16, 0), CoroutineScope {

  private val session = process.session

  /**
   * Typed text is saved under the goto-address history id, and expressions are resolved against
   * the session's current position, which updateSourcePosition refreshes.
   */
  val expressionInput: XDebuggerExpressionComboBox = object : XDebuggerExpressionComboBox(process.project, process.editorsProvider,
                                                                                         GotoAddressPanel.GOTO_ADDRESS_HISTORY_ID,
                                                                                         session.currentPosition, false, true) {}
  private val evaluateButton = object : JButton(message("goto.address.evaluate.view.button")) {
    // launchEvaluationAction sets this flag to false for the duration of an evaluation; because
    // setEnabled ANDs it in, calls to updateEnabled from the session listener cannot re-enable the
    // button mid-evaluation.
    private var canBeEnabled = true

    fun setCanBeEnabled(canBeEnabled: Boolean) {
      this.canBeEnabled = canBeEnabled
    }

    // The button stays disabled while an evaluation is in progress
    override fun setEnabled(enabled: Boolean) {
      super.setEnabled(enabled && canBeEnabled)
    }
  }
  /**
   * Single-line status with an icon, a message and an optional clickable link; the same link is
   * exposed as an intention action.
   */
  private val statusLabel = object : SimpleColoredComponent() {
    val NO_ICON: Icon = EmptyIcon.ICON_16
    val ERROR_ICON: Icon = AllIcons.General.Error
    val WARNING_ICON: Icon = AllIcons.General.BalloonWarning
    // Text and runnable mirror the current status link; the action counts as available only while
    // a link runnable is set, and running it does not need a write action.
    private val myIntentionAction = object : IntentionAction {
      private var myText: String = ""
      var runnable: Runnable? = null

      val isAvailable: Boolean get() = runnable != null

      fun setText(text: String) {
        myText = text
      }

      override fun getText(): String = myText

      override fun getFamilyName(): String = myText

      override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean = isAvailable

      override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
        runnable?.run()
      }

      override fun startInWriteAction(): Boolean = false
    }

    init {
      // Lets a click on a fragment appended with a Runnable tag run that Runnable, which is how
      // the link passed to set becomes clickable.
      LinkMouseListenerBase.installSingleTagOn(this)
    }

    val intentionAction get() =
      if (myIntentionAction.isAvailable) myIntentionAction else null

    // Replaces all content; the link follows the message after four spaces, and calling without a
    // link nulls the runnable so intentionAction returns null.
    fun set(icon: Icon, @NlsContexts.Label text: String, link: Pair<String, Runnable>? = null) {
      super.clear()
      setIcon(icon)
      append(text)
      if (link != null) {
        append("    ")
        append(link.first, SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES, link.second)
      }
      myIntentionAction.setText(link?.first ?: "")
      myIntentionAction.runnable = link?.second
    }

    // Leaves the blank NO_ICON in place of any error or warning icon, but the old link runnable
    // stays set until the next call to set.
    override fun clear() {
      super.clear()
      setIcon(NO_ICON)
    }

    fun error(@NlsContexts.Label message: String, link: Pair<String, Runnable>? = null) {
      set(ERROR_ICON, message, link)
    }

    fun warning(@NlsContexts.Label message: String) {
      set(WARNING_ICON, message)
    }

    fun message(@NlsContexts.Label message: String) {
      set(NO_ICON, message)
    }

    // The minimum size is one blank 16×16 icon, so the message text can shrink away entirely in a
    // narrow layout.
    override fun getMinimumSize(): Dimension {
      return Dimension(NO_ICON.iconWidth, NO_ICON.iconHeight)
    }
  }

  /**
   * launch and the lazy range both dispatch on the UI thread, so evaluation code can update Swing
   * components directly.
   */
  override val coroutineContext: CoroutineContext = AppUIExecutor.onUiThread().coroutineDispatchingContext()

  init {
    // The listener is removed when parentDisposable is disposed; on a stop, updateEnabled disables
    // the button because the session is no longer suspended.
    session.addSessionListener(object : XDebugSessionListener {
      override fun sessionStopped() {
        statusLabel.clear()
        updateEnabled()
      }

      override fun stackFrameChanged() {
        updateSourcePosition()
      }

      override fun sessionPaused() {
        updateSourcePosition()
        statusLabel.clear()
        updateEnabled()
      }

      override fun sessionResumed() {
        statusLabel.clear()
      }
    }, parentDisposable)

    evaluateButton.addActionListener { performEvaluateAction() }

    // Binding at the editor component with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT catches Enter while
    // focus is anywhere inside the editor.
    val inputMap = expressionInput.editorComponent.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enterStroke")
    val actionMap = expressionInput.editorComponent.actionMap
    actionMap.put("enterStroke", object : AbstractAction() {
      override fun actionPerformed(e: ActionEvent) {
        // Enter closes the completion popup if it is shown, otherwise starts the evaluation
        expressionInput.comboBox.popup?.takeIf { it.isVisible }?.let {
          it.hide()
          return
        }

        performEvaluateAction()
      }
    })

    // Only the width is fixed, at 190 scaled pixels; the combo box keeps its own preferred height.
    expressionInput.component.apply {
      val prefSize = Dimension(preferredSize)
      prefSize.width = JBUI.scale(190)
      preferredSize = prefSize
    }

    val leftPanel = JPanel(HorizontalLayout(8))
    leftPanel.add(expressionInput.component)
    leftPanel.add(evaluateButton)
    addToLeft(leftPanel)
    addToCenter(statusLabel)
  }

  /**
   * Defers setSourcePosition to the application's event queue instead of running it inside the
   * listener callback.
   */
  private fun updateSourcePosition() {
    ApplicationManager.getApplication().invokeLater {
      expressionInput.setSourcePosition(session.currentPosition)
    }
  }

  fun performEvaluateAction() {
    launchEvaluationAction {
      handleEnteredAddress()
    }
  }

  /**
   * With takeAddressIfNeeded, a value that is not a pointer is re-evaluated as its address
   * automatically; if fromText yields null, nothing happens.
   */
  fun navigateToValue(value: CidrPhysicalValue, takeAddressIfNeeded: Boolean) {
    launchEvaluationAction {
      val expression = XExpressionImpl.fromText(value.evaluationExpression) ?: return@launchEvaluationAction
      handleExistingValue(value, expression, takeAddressIfNeeded)
    }
  }

  /**
   * Does nothing while the session is running. The finally block restores the button even if block
   * throws or the coroutine is cancelled.
   */
  private fun launchEvaluationAction(block: suspend () -> Unit) {
    if (!updateEnabled()) return
    launch {
      setCanBeEnabledAndUpdate(false)
      try {
        block()
      }
      finally {
        setCanBeEnabledAndUpdate(true)
      }
    }
  }

  private fun setCanBeEnabledAndUpdate(canBeEnabled: Boolean): Boolean {
    evaluateButton.setCanBeEnabled(canBeEnabled)
    return updateEnabled()
  }

  /**
   * The result reflects only whether the session is suspended; the canBeEnabled flag is applied
   * inside the button's setEnabled.
   */
  private fun updateEnabled(): Boolean {
    val enabled = session.isSuspended
    evaluateButton.isEnabled = enabled
    evaluateButton.toolTipText = if (!enabled) message("debug.memory.view.panel.error.evaluationNotAvailableWhileRunning") else null
    return enabled
  }

  /**
   * Shows the value's expression in the input, then derives the address from the already evaluated
   * value rather than evaluating the text again.
   */
  internal suspend fun handleExistingValue(value: CidrPhysicalValue, expression: XExpression, takeAddressIfNeeded: Boolean) {
    statusLabel.clear()
    expressionInput.expression = expression
    val address = evaluateAddress(value, expression, takeAddressIfNeeded) ?: return
    handleAddress(address, expression)
  }

  /**
   * Text that Address.parseHexString accepts needs no debugger round trip; a NumberFormatException
   * sends the text to the evaluator instead.
   */
  private suspend fun handleEnteredAddress() {
    statusLabel.clear()
    val expressionToEvaluate = getExpressionForEvaluation() ?: return
    val address = try {
      Address.parseHexString(expressionToEvaluate.expression)
    }
    catch (e: NumberFormatException) {
      val value = evaluateExpression(expressionToEvaluate) ?: return
      evaluateAddress(value as CidrPhysicalValue, expressionToEvaluate) ?: return
    }
    handleAddress(address, expressionToEvaluate)
  }

  /**
   * The range is the element size past the address, exclusive; for example, a sizeof of 16 gives
   * address to address + 16. It is null when the size is unknown or not positive.
   */
  private suspend fun handleAddress(address: Address, expressionToEvaluate: XExpression) {
    statusLabel.message(address.toString())
    val rangeDeferred = CoroutineScope(coroutineContext).async(start = CoroutineStart.LAZY) {
      val elementSize = evaluateSizeof(expressionToEvaluate)
      if (elementSize != null && elementSize > 0) {
        addressRangeExclusive(address, address + elementSize)
      }
      else null
    }
    resultConsumer.invoke(address, rangeDeferred)
  }

  /**
   * Both failure paths report to statusLabel and return null, which makes callers stop silently.
   */
  private suspend fun evaluateExpression(expressionToEvaluate: XExpression): CidrEvaluatedValue? {
    val evaluator = process.evaluator as? CidrEvaluator
    if (evaluator == null) {
      statusLabel.warning(message("debug.memory.view.panel.error.evaluationNotAvailableInSelectedFrame"))
      return null
    }

    val value = try {
      evaluate(evaluator, expressionToEvaluate, session.currentPosition)
    }
    catch (e: CidrEvaluationException) {
      statusLabel.error(message("debug.memory.view.panel.error.evaluationError", CidrDebuggerUtil.getExceptionMessage(e)))
      return null
    }

    return value
  }

  /**
   * When the value has no pointer address, the text is rewritten to take its address. That
   * rewritten text is evaluated at once when takeAddressIfNeeded is set; otherwise it is offered
   * as a link beside the error.
   */
  private suspend fun evaluateAddress(value: CidrPhysicalValue,
                                      expressionToEvaluate: XExpression,
                                      takeAddressIfNeeded: Boolean = false): Address? {
    val data = try {
      computeValueData(value)
    }
    catch (e: CidrEvaluationException) {
      statusLabel.error(message("debug.memory.view.panel.error.evaluationError", CidrDebuggerUtil.getExceptionMessage(e)))
      return null
    }

    val address = data.pointerAddress
    if (address == null) {
      val wrappedExpression = expressionToEvaluate.takeAddress().expression
      // Shared by the automatic path and the link. It puts the wrapped text into the input and
      // starts a separate evaluation through performEvaluateAction.
      fun evaluateWrappedExpression() {
        statusLabel.clear()
        expressionInput.expression = expressionToEvaluate.changeExpression(wrappedExpression)
        performEvaluateAction()
      }

      if (takeAddressIfNeeded) {
        evaluateWrappedExpression()
      }
      else {
        statusLabel.error(message("debug.memory.view.panel.error.notAPointer"),
                          message("debug.memory.view.panel.hint.takeAddress", wrappedExpression) to Runnable { evaluateWrappedExpression() })
      }
      return null
    }

    return address
  }

  /**
   * A hex literal is sized as sizeof(void *); any other text is sized by what it points to, so "p"
   * becomes "sizeof(*p)" and "a + 1" becomes "sizeof(*(a + 1))". A missing evaluator or an
   * evaluation error yields null without a status message.
   */
  private suspend fun evaluateSizeof(expressionToEvaluate: XExpression): Int? {
    val evaluator = process.evaluator as? CidrEvaluator ?: return null
    val expressionToGetSize = try {
      Address.parseHexString(expressionToEvaluate.expression)
      expressionToEvaluate.getSizeofPointer()
    }
    catch (e: NumberFormatException) {
      expressionToEvaluate.dereference().getSizeof()
    }

    val data = try {
      computeValueData(evaluate(evaluator, expressionToGetSize, session.currentPosition) as CidrPhysicalValue)
    }
    catch (e: CidrEvaluationException) {
      return null
    }

    // An integer in customInfo is added to the evaluated size, and a missing or non-integer value counts as 0.
    // For example, a sizeof of 8 with customInfo "4" gives 12.
    val typeSize = expressionToEvaluate.customInfo?.toIntOrNull() ?: 0
    // A size that does not parse as an integer gives null, so handleAddress produces no range.
    return data.value.toIntOrNull()?.plus(typeSize)
  }

  /**
   * Empty input marks the combo box with an error outline and aborts; valid input clears the
   * outline and is saved to history before evaluation.
   */
  private fun getExpressionForEvaluation(): XExpression? {
    val expressionToEvaluate = expressionInput.expression
    if (XDebuggerUtilImpl.isEmptyExpression(expressionToEvaluate)) {
      expressionInput.comboBox.putClientProperty("JComponent.outline", "error")
      return null
    }

    expressionInput.comboBox.putClientProperty("JComponent.outline", null)
    expressionInput.saveTextInHistory()
    return expressionToEvaluate
  }

  /**
   * Finds the GotoAddressInputComponent that contains the editor and, if its status shows a link,
   * offers that link among the error fixes in the editor's intention list.
   */
  class IntentionActions : IntentionMenuContributor {
    override fun collectActions(hostEditor: Editor,
                                hostFile: PsiFile,
                                intentions: ShowIntentionsPass.IntentionsInfo,
                                passIdToShowIntentionsFor: Int,
                                offset: Int) {
      val gotoAddress = SwingUtilities.getAncestorOfClass(GotoAddressInputComponent::class.java, hostEditor.component)
                          as? GotoAddressInputComponent
      val intentionAction = gotoAddress?.statusLabel?.intentionAction ?: return
      intentions.errorFixesToShow += HighlightInfo.IntentionActionDescriptor(intentionAction, null, null, null, null, null, null)
    }
  }

  companion object {
    /**
     * Both copies keep the receiver's other fields, and changeExpression also keeps customInfo,
     * which evaluateSizeof reads as an extra size.
     */
    internal fun XExpression.changeExpression(expression: String): XExpression {
      return XExpressionImpl(expression, language, customInfo, mode)
    }

    internal fun XExpression.changeLanguage(language: Language?): XExpression {
      return XExpressionImpl(expression, language, customInfo, mode)
    }

    /**
     * Input is trimmed. Simple lvalue chains pass unchanged, and anything else is wrapped so a
     * prefixed * or & applies to the whole expression.
     */
    private fun String.parenthesizeIfNeeded(): String {
      val expr = trim()
      if (expr.matches(SAFE_EXPRESSION_REGEX)) return expr
      return "($expr)"
    }

    /**
     * Verbose-mode pattern: optional leading * or & operators, then an identifier not starting
     * with a digit, then any [identifier] indexing or . / -> member steps. For example, "*p->next"
     * passes, while "a[0]" becomes "(a[0])" because the index must be an identifier.
     */
    private val SAFE_EXPRESSION_REGEX =
    """(?x)
    (?: \s* [*&] )* \s*
    [\w&&\D][\w]* (?: \s* \[ [\w&&\D][\w]* ] | \s* (?: \. | -> ) \s* [\w&&\D][\w]* )* \s*
    """.toRegex()

    /**
     * For example, "x" becomes "&x" and "a + b" becomes "&(a + b)".
     */
    internal fun XExpression.takeAddress(): XExpression {
      return changeExpression("&" + expression.parenthesizeIfNeeded())
    }

    internal fun XExpression.dereference(): XExpression {
      return changeExpression("*" + expression.parenthesizeIfNeeded())
    }

    internal fun XExpression.getSizeof(): XExpression {
      return changeExpression("sizeof($expression)")
    }

    /**
     * Ignores the receiver's text and keeps only its language, customInfo and mode.
     */
    internal fun XExpression.getSizeofPointer(): XExpression {
      return changeExpression("sizeof(void *)")
    }
  }
}
