/*
 * Builds a modal dialog that collects an address, size, access type and enabled and suspend flags
 * for a data breakpoint, and previews the watchpoint size as the user types. Edits to the address
 * or size restart a debounced alarm, which launches a coroutine to compute the preview and then
 * updates validation and the OK button. OK only runs the callback given to setOnCreate.
 * startCreation locks the form, runs the supplied suspend function, then either closes the dialog
 * or shows the returned error inline. canCreate, creationError and form.interactionEnabled
 * together decide whether OK is enabled.
 */
package com.jetbrains.cidr.execution.debugger.breakpoints

import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComponentValidator
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.text.StringUtil
import com.intellij.platform.util.coroutines.childScope
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Placeholder
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.Alarm
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.NamedColorUtil
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.frame.XValue
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog
import com.jetbrains.cidr.execution.debugger.CidrDebuggerUtil
import com.jetbrains.cidr.execution.debugger.backend.LLWatchpoint
import com.jetbrains.cidr.execution.debugger.getCidrDebugProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.awt.BorderLayout
import java.awt.Dimension
import java.util.concurrent.CancellationException
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Modal dialog for adding a data breakpoint by address.
 *
 * [startCreation] keeps the dialog open while the watchpoint is being created, then closes it
 * or re-enables editing with an error.
 */
class CidrAddDataBreakpointDialog @JvmOverloads constructor(
  private val project: Project,
  private val session: XDebugSession,
  initialExpression: String? = null,
  initialValue: XValue? = null,
) : DialogWrapper(project) {

  private val form: CidrWatchpointPropertiesPanel = CidrWatchpointPropertiesPanel(project, editable = true, session)
  private val enabledCheckBox: JBCheckBox = JBCheckBox(CidrDebuggerBundle.message("debug.dataBreakpoint.enabled.label"), true)
  private val suspendCheckBox: JBCheckBox = JBCheckBox(CidrDebuggerBundle.message("debug.dataBreakpoint.suspend.label"), true)
  /**
   * Runs on the Swing thread and is tied to the dialog's disposable, so pending previews are
   * dropped when the dialog closes.
   */
  private val sizePreviewAlarm: Alarm = Alarm(Alarm.ThreadToUse.SWING_THREAD, disposable)
  /**
   * Throws if the session has no Cidr debug process. A child scope is used so that cancelling it
   * on dispose stops this dialog's coroutines without cancelling the debug process scope.
   */
  private val sizePreviewScope: CoroutineScope =
    requireNotNull(session.getCidrDebugProcess()).coroutineScope.childScope("CidrAddDataBreakpointDialog")
  private var addressValidationInfo: ValidationInfo? = null
  /**
   * The validator reads addressValidationInfo lazily, so showValidation must set that field before
   * calling revalidate.
   */
  private val addressValidator: ComponentValidator =
    ComponentValidator(disposable).withValidator { addressValidationInfo }.installOn(form.addressValidationComponent)
  private var sizePreviewJob: Job? = null
  /**
   * Caller-supplied value for the initial expression; it is cleared once the address text differs
   * from the trimmed expression and is never restored.
   */
  var seededValue: XValue? = initialValue
    private set
  private val seededExpression: String? = initialExpression?.trim()
  private var onCreate: Runnable? = null
  private var creationJob: Job? = null
  private lateinit var creationErrorPlaceholder: Placeholder
  private var idleOkButtonText: String? = null
  /**
   * True only when the current address can be submitted: its preview had no error, or a seeded
   * value exists.
   */
  private var canCreate = false
  /**
   * Non-null after a failed creation; it keeps OK disabled until any field edit clears it.
   */
  private var creationError: String? = null

  init {
    isModal = true
    isResizable = false
    title = CidrDebuggerBundle.message("debug.dataBreakpoint.add.dialog.title")
    // Starts as a 4-byte write watchpoint on the initial expression.
    form.loadFrom(CidrWatchpointType.CidrWatchpointProperties().apply {
      accessType = LLWatchpoint.AccessType.WRITE
      sizeBytes = 4
      expr = initialExpression
    })
    Disposer.register(disposable, form)
    Disposer.register(disposable) { sizePreviewScope.cancel() }
    form.addAddressDocumentListener {
      // For example, with "x" seeded, typing "xy" drops the seeded value, and deleting back to "x"
      // does not bring it back.
      if (seededValue != null && form.addressText != seededExpression) seededValue = null
      scheduleSizePreview()
      clearCreationError()
    }
    form.addSizeListener {
      scheduleSizePreview()
      clearCreationError()
    }
    form.addAccessTypeListener { clearCreationError() }
    enabledCheckBox.addActionListener { clearCreationError() }
    suspendCheckBox.addActionListener { clearCreationError() }
    // The first preview is scheduled only after init() has built the dialog components.
    init()
    scheduleSizePreview()
  }

  /**
   * Each edit cancels the running preview and any pending request, so a preview runs only 350 ms
   * after the last edit. A blank address resets to auto size, clears validation and disables OK.
   */
  private fun scheduleSizePreview() {
    sizePreviewJob?.cancel()
    if (form.addressText.isBlank()) {
      form.setAutoSize()
      showValidation(null, null)
      canCreate = false
      updateOkActionEnabled()
      sizePreviewAlarm.cancelAllRequests()
      return
    }
    // While a preview is pending, OK stays enabled only if a seeded value exists.
    canCreate = seededValue != null
    updateOkActionEnabled()
    sizePreviewAlarm.cancelAllRequests()
    // The modality is captured so that the alarm and the coroutine still run while this modal
    // dialog is showing.
    val modality = ModalityState.stateForComponent(form.component)
    sizePreviewAlarm.addRequest({ updateSizePreview(modality) }, SIZE_PREVIEW_DELAY_MS, modality)
  }

  private fun updateSizePreview(modality: ModalityState) {
    val requestedAddress = form.addressText
    // The address and size are read when the alarm fires, not when it was scheduled; the size
    // falls back to 4 bytes if the form has none.
    val requestedSize = form.currentSizeBytes ?: 4
    sizePreviewJob = sizePreviewScope.launch(Dispatchers.EDT + modality.asContextElement()) {
      val preview = CidrWatchpointType.previewSize(session, requestedAddress, requestedSize)
      // If the dialog closed while the preview was computing, the result is discarded.
      if (Disposer.isDisposed(disposable)) return@launch
      form.setSizePreview(preview.sizeBytes, preview.userEditable)
      // A seeded value hides the preview error but still shows its warning.
      showValidation(if (seededValue != null) null else preview.error, preview.warning)
      // A seeded value allows creation even when the size preview reports an error.
      canCreate = preview.error == null || seededValue != null
      updateOkActionEnabled()
    }
  }

  /**
   * An error takes precedence over a warning; if both are null, the address indicator is cleared.
   */
  private fun showValidation(error: String?, warning: String?) {
    addressValidationInfo = when {
      error != null -> ValidationInfo(error, form.addressValidationComponent)
      warning != null -> ValidationInfo(warning, form.addressValidationComponent).asWarning()
      else -> null
    }
    addressValidator.revalidate()
  }

  override fun createCenterPanel(): JComponent {
    val content = panel {
      row {
        cell(form.component)
          .align(AlignX.FILL)
          .resizableColumn()
      }
      row {
        cell(enabledCheckBox).enabledIf(form.interactionEnabled)
      }
      row {
        cell(suspendCheckBox).enabledIf(form.interactionEnabled)
      }
    }
    // Fixes the preferred width of the dialog; the height follows the content.
    return object : JPanel(BorderLayout()) {
      init {
        add(content, BorderLayout.CENTER)
      }

      override fun getPreferredSize(): Dimension = Dimension(JBUI.scale(DIALOG_WIDTH), super.getPreferredSize().height)
    }
  }

  override fun getPreferredFocusedComponent(): JComponent = form.preferredFocusedComponent

  override fun createSouthAdditionalPanel(): JPanel = panel {
    row {
      // Stays empty until showCreationError fills it.
      creationErrorPlaceholder = placeholder()
    }
  }

  fun setOnCreate(action: Runnable) {
    onCreate = action
  }

  override fun doOKAction() {
    // The dialog is not closed here because super is not called; closing happens only through
    // startCreation's success path.
    if (isOKActionEnabled && form.interactionEnabled.get()) onCreate?.run()
  }

  /**
   * Runs watchpoint creation while keeping the dialog open. A successful creation
   * closes the dialog; a failed one shows the error inline and leaves the dialog editable.
   */
  internal fun startCreation(create: suspend () -> String?) {
    // Ignores calls made while a creation is already in progress.
    if (!form.interactionEnabled.get()) return
    sizePreviewJob?.cancel()
    sizePreviewAlarm.cancelAllRequests()
    showValidation(null, null)
    setCreating(true)
    val modality = ModalityState.stateForComponent(form.component)
    creationJob = sizePreviewScope.launch(Dispatchers.EDT + modality.asContextElement()) {
      try {
        // A null result means success; any non-null string is shown as the error.
        val error = create()
        if (Disposer.isDisposed(disposable)) return@launch
        if (error == null) {
          // Closing is deferred to a later event in the captured modality, and disposal is checked
          // again before closing.
          ApplicationManager.getApplication().invokeLater({ if (!Disposer.isDisposed(disposable)) close(OK_EXIT_CODE) }, modality)
        } else {
          showCreationError(error)
        }
      }
      catch (e: CancellationException) {
        // Cancellation is propagated, not reported as a creation error.
        throw e
      }
      catch (e: Exception) {
        // Other exceptions are logged and their message is shown inline, the same way a returned
        // error is.
        CidrDebuggerLog.LOG.warn("Failed to add a data breakpoint", e)
        if (!Disposer.isDisposed(disposable)) showCreationError(CidrDebuggerUtil.getExceptionMessage(e))
      }
    }
  }

  override fun doCancelAction() {
    // Stops any in-flight creation before the dialog closes.
    creationJob?.cancel()
    super.doCancelAction()
  }

  /**
   * true locks the form and replaces the OK text with a progress label and spinner. false restores
   * the OK text that was saved on the first call.
   */
  private fun setCreating(value: Boolean) {
    form.interactionEnabled.set(!value)
    getButton(okAction)?.also { ok ->
      if (idleOkButtonText == null) idleOkButtonText = ok.text
      ok.text = if (value) CidrDebuggerBundle.message("debug.dataBreakpoint.adding") else idleOkButtonText
      ok.icon = if (value) AnimatedIcon.Default.INSTANCE else null
    }
    updateOkActionEnabled()
  }

  private fun showCreationError(error: String) {
    creationError = error
    creationErrorPlaceholder.setComponent(panel {
      row {
        icon(AllIcons.General.BalloonError).gap(RightGap.SMALL)
        // The message is cut to 40 characters, while the tooltip and accessible name keep the full
        // text.
        label(StringUtil.shortenTextWithEllipsis(error, ERROR_PREVIEW_LENGTH, 0)).applyToComponent {
          foreground = NamedColorUtil.getErrorForeground()
          toolTipText = error
          accessibleContext.accessibleName = error
        }
      }
    })
    // Re-enables editing, but OK stays disabled because creationError is now set.
    setCreating(false)
  }

  private fun clearCreationError() {
    // Does nothing when no error is shown.
    if (creationError == null) return
    creationError = null
    creationErrorPlaceholder.component = null
    updateOkActionEnabled()
  }

  private fun updateOkActionEnabled() {
    // OK requires an idle form, no creation error, and an address that can be created.
    isOKActionEnabled = form.interactionEnabled.get() && creationError == null && canCreate
  }

  /**
   * Returns fresh properties filled from the current form state.
   */
  fun buildProperties(): CidrWatchpointType.CidrWatchpointProperties =
    CidrWatchpointType.CidrWatchpointProperties().also(form::saveTo)

  val address: String get() = form.addressText
  val isBreakpointEnabled: Boolean get() = enabledCheckBox.isSelected
  val isSuspend: Boolean get() = suspendCheckBox.isSelected

  companion object {
    // Preferred dialog width, before UI scaling.
    private const val DIALOG_WIDTH = 470
    /**
     * Debounce delay between the last address or size edit and the preview request.
     */
    private const val SIZE_PREVIEW_DELAY_MS = 350
    /**
     * Maximum number of characters of a creation error shown inline.
     */
    private const val ERROR_PREVIEW_LENGTH = 40
  }
}
