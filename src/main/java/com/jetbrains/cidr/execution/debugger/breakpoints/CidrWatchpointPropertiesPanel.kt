/*
 * Builds a Swing form for editing or viewing a watchpoint's data expression, size, access type and
 * lifetime, and copies values between that form and a CidrWatchpointProperties object. In editable
 * mode, with a session whose CIDR debug process can be found, the data cell is a debugger
 * expression editor; otherwise it is a plain text field. Callers fill the form with loadFrom,
 * register change listeners, drive the size combo through setSizePreview or setAutoSize, and write
 * results back with saveTo. Properties from one PropertyGraph enable rows, and suppressSizeEvents
 * keeps programmatic size changes away from size listeners.
 */
package com.jetbrains.cidr.execution.debugger.breakpoints

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.util.Disposer
import com.intellij.ui.ContextHelpLabel
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.EditorTextField
import com.intellij.ui.EnumComboBoxModel
import com.intellij.ui.ExpandableEditorSupport
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBTextField
import com.intellij.ui.components.TextComponentEmptyText
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.panel
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.impl.breakpoints.XExpressionImpl
import com.intellij.xdebugger.impl.ui.XDebuggerExpressionEditor
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.getCidrDebugProcess
import com.jetbrains.cidr.execution.debugger.getCurrentPositionMixedModeAware
import com.jetbrains.cidr.execution.debugger.backend.LLWatchpoint
import java.util.concurrent.CompletableFuture
import javax.swing.DefaultComboBoxModel
import javax.swing.JComponent
import javax.swing.JLabel

/**
 * Shared UI for editing and viewing watchpoint properties.
 */
class CidrWatchpointPropertiesPanel @JvmOverloads constructor(
  project: Project,
  private val editable: Boolean = false,
  private val session: XDebugSession? = null
) : Disposable {
  /**
   * Owns the interactionEnabled listener; loadFrom checks it so that a late size refresh is
   * skipped after dispose.
   */
  private val disposable = Disposer.newDisposable()
  private val propertyGraph = PropertyGraph("CidrWatchpointPropertiesPanel")
  /**
   * The data and access-type rows are enabled only while this is true, and init mirrors it onto
   * the expression editor.
   */
  val interactionEnabled = propertyGraph.property(true)
  /**
   * True only when the user may pick the size; it enables the size combo, and saveTo uses it to
   * choose between the combo value and lockedSizeBytes.
   */
  private val sizeUserEditable = propertyGraph.property(false)

  /**
   * Null when the form is read-only, there is no session, or no CIDR debug process is found for
   * it; addressField is shown instead.
   */
  private val expressionEditor: XDebuggerExpressionEditor? = if (!editable) null else session?.let {
    getCidrDebugProcess(it)?.let { process ->
      object : XDebuggerExpressionEditor(
        project,
        process.editorsProvider,
        null,
        getCurrentPositionMixedModeAware(it),
        XExpressionImpl.fromText(""),
        false,
        false,
        false
      ) {
        override fun prepareEditor(editor: EditorEx) {
          super.prepareEditor(editor)
          editor.setVerticalScrollbarVisible(true)
        }
      }.apply {
        (editorComponent as? EditorTextField)?.apply {
          setPlaceholder(CidrDebuggerBundle.message("debug.dataBreakpoint.placeholder"))
          setShowPlaceholderWhenFocused(true)
          ExpandableEditorSupport(this)
        }
      }
    }
  }
  private val addressField = JBTextField().apply {
    isEditable = editable
    if (editable) {
      emptyText.text = CidrDebuggerBundle.message("debug.dataBreakpoint.placeholder")
      TextComponentEmptyText.setupPlaceholderVisibility(this)
    }
  }
  private val sizeModel = DefaultComboBoxModel(SIZE_ITEMS)
  private val sizeComboBox = ComboBox(sizeModel).apply {
    // The prototype is the widest label, OTHER included, in the combo's font, so the width stays
    // fixed when AUTO or OTHER is added or removed.
    prototypeDisplayValue = (SIZE_ITEMS + OTHER).maxBy { getFontMetrics(font).stringWidth(it) }
  }
  private val accessComboBox = ComboBox(EnumComboBoxModel(LLWatchpoint.AccessType::class.java))
  private val lifetimeComboBox = ComboBox(EnumComboBoxModel(LLWatchpoint.Lifetime::class.java))
  private val errorLabel = JLabel().apply {
    foreground = JBColor.RED
    isVisible = false
  }
  /**
   * Assigned inside the panel builder, so init, which reads it, must run after rootPanel is built.
   */
  private lateinit var lifetimeRow: Row
  private var suppressSizeEvents = false
  /**
   * Size that saveTo stores while the combo is locked; null when the size is auto or user-chosen.
   */
  private var lockedSizeBytes: Int? = null
  private val addressLabelKey = "debug.dataBreakpoint.data.label"

  private val rootPanel = panel {
    row(CidrDebuggerBundle.message(addressLabelKey)) {
      // One cell shows either the expression editor or the plain field.
      cell(expressionEditor?.component ?: addressField)
        .align(AlignX.FILL)
        .resizableColumn()
      label(CidrDebuggerBundle.message("debug.dataBreakpoint.size.label"))
      cell(sizeComboBox).enabledIf(sizeUserEditable)
      if (editable) {
        cell(ContextHelpLabel.create(CidrDebuggerBundle.message("debug.dataBreakpoint.data.help")))
      }
    }.enabledIf(interactionEnabled)
    row(CidrDebuggerBundle.message("debug.dataBreakpoint.accessType.label")) {
      cell(accessComboBox)
    }.enabledIf(interactionEnabled)
    lifetimeRow = row(CidrDebuggerBundle.message("debug.watchpoint.properties.lifeTime")) {
      cell(lifetimeComboBox)
    }
    row {
      cell(errorLabel)
    }
  }

  init {
    interactionEnabled.afterChange(disposable) { expressionEditor?.setEnabled(it) }
    if (editable) {
      // Lifetime is hidden when editing, and saveTo skips lifetime in that mode.
      lifetimeRow.visible(false)
    }
    else {
      // Uses the manager's current session, not the constructor's; the row stays visible when
      // there is no process or when it reports support.
      val process = XDebuggerManager.getInstance(project).currentSession?.let(::getCidrDebugProcess)
      if (process?.supportsWatchpointLifetime() == false) {
        lifetimeRow.visible(false)
      }
    }
  }

  val component: JComponent get() = rootPanel
  val preferredFocusedComponent: JComponent get() =
    (expressionEditor?.editorComponent as? EditorTextField)?.focusTarget ?: addressField
  val addressValidationComponent: JComponent
    get() = expressionEditor?.editorComponent ?: addressField
  val addressText: String
    get() = (expressionEditor?.expression?.expression ?: addressField.text).trim()
  val currentSizeBytes: Int?
    get() = selectedSize

  fun addAddressDocumentListener(onChange: () -> Unit) {
    expressionEditor?.let {
      (it.editorComponent as EditorTextField).addDocumentListener(object : DocumentListener {
        override fun documentChanged(event: DocumentEvent) = onChange()
      })
    } ?: addressField.document.addDocumentListener(object : DocumentAdapter() {
      override fun textChanged(e: javax.swing.event.DocumentEvent) = onChange()
    })
  }

  fun addSizeListener(onChange: () -> Unit) {
    sizeComboBox.addActionListener {
      if (!suppressSizeEvents) {
        onChange()
      }
    }
  }

  fun addAccessTypeListener(onChange: () -> Unit) {
    accessComboBox.addActionListener { onChange() }
  }

  /**
   * Examples: (16, false) locks 16, removes AUTO, adds OTHER and selects it; (null, false) shows
   * and selects AUTO; (8, false) selects "8" with no extra items; (x, true) removes both extras
   * and unlocks the combo.
   */
  fun setSizePreview(sizeBytes: Int?, userEditable: Boolean) {
    suppressSizeEvents = true
    try {
      val wasSizeUserEditable = sizeUserEditable.get()
      lockedSizeBytes = if (userEditable) null else sizeBytes
      val hardwareSize = sizeBytes?.toString()?.takeIf(HARDWARE_SIZES::contains)
      setAutoItemPresent(!userEditable && sizeBytes == null)
      setOtherItemPresent(!userEditable && sizeBytes != null && hardwareSize == null)
      when {
        userEditable && wasSizeUserEditable -> {
          // Staying user-editable keeps a hardware size the user chose and resets anything else to
          // the default.
          if (sizeComboBox.selectedItem as? String !in HARDWARE_SIZES) {
            sizeComboBox.selectedItem = DEFAULT_SIZE_ITEM
          }
        }
        // Switching into user-editable mode always starts from the default size.
        userEditable -> sizeComboBox.selectedItem = DEFAULT_SIZE_ITEM
        else -> sizeComboBox.selectedItem = hardwareSize ?: if (sizeBytes == null) AUTO else OTHER
      }
      // Set after the items are settled, so the combo's enabled state changes last.
      sizeUserEditable.set(userEditable)
    } finally {
      // Restored in finally, so a throwing model update cannot leave size listeners muted.
      suppressSizeEvents = false
    }
  }

  /**
   * Shows AUTO with the combo disabled; saveTo then stores a null size.
   */
  fun setAutoSize() {
    suppressSizeEvents = true
    try {
      lockedSizeBytes = null
      setAutoItemPresent(true)
      setOtherItemPresent(false)
      sizeComboBox.selectedItem = AUTO
      sizeUserEditable.set(false)
    } finally {
      suppressSizeEvents = false
    }
  }

  private fun setAutoItemPresent(present: Boolean) {
    val index = sizeModel.getIndexOf(AUTO)
    when {
      // AUTO always sits first, while OTHER is appended last.
      present && index < 0 -> sizeModel.insertElementAt(AUTO, 0)
      !present && index >= 0 -> sizeModel.removeElementAt(index)
    }
  }

  private fun setOtherItemPresent(present: Boolean) {
    val index = sizeModel.getIndexOf(OTHER)
    when {
      present && index < 0 -> sizeModel.addElement(OTHER)
      !present && index >= 0 -> sizeModel.removeElementAt(index)
    }
  }

  private val selectedSize: Int?
    get() = (sizeComboBox.selectedItem as? String)?.toIntOrNull()

  fun loadFrom(properties: CidrWatchpointType.CidrWatchpointProperties) {
    val text = properties.expr.orEmpty()
    expressionEditor?.setExpression(XExpressionImpl.fromText(text)) ?: run {
      addressField.text = text
    }
    accessComboBox.selectedItem = properties.accessType
    lifetimeComboBox.selectedItem = properties.lifetime
    if (editable) {
      // A blank expression gets auto size; otherwise the stored size is shown locked.
      if (text.isBlank()) setAutoSize()
      else setSizePreview(properties.sizeBytes, userEditable = false)
      return
    }

    errorLabel.isVisible = properties.error != null
    properties.error?.let { errorLabel.text = it }
    setSizePreview(properties.sizeBytes, userEditable = false)
    // If the size is still being computed, the preview is refreshed once the future completes,
    // even if it failed, on the UI thread with any modality so that an open modal dialog does not
    // block it.
    properties.sizeReady().takeUnless(CompletableFuture<*>::isDone)?.whenComplete { _, _ ->
      ApplicationManager.getApplication().invokeLater({
        if (!Disposer.isDisposed(disposable)) {
          setSizePreview(properties.sizeBytes, userEditable = false)
        }
      }, ModalityState.any())
    }
  }

  fun saveTo(properties: CidrWatchpointType.CidrWatchpointProperties): Boolean {
    var changed = properties.updateAccessType(accessComboBox.selectedItem as LLWatchpoint.AccessType)
    if (editable) {
      // The size is written, but it does not count toward the returned changed flag.
      properties.sizeBytes = if (sizeUserEditable.get()) selectedSize else lockedSizeBytes
    }
    else {
      // updateLifetime sits before the || so it always runs, even when the access type already
      // changed.
      changed = properties.updateLifetime(lifetimeComboBox.selectedItem as LLWatchpoint.Lifetime) || changed
    }
    return changed
  }

  override fun dispose() {
    Disposer.dispose(disposable)
  }

  companion object {
    /**
     * Chosen whenever the size becomes user-editable, or when a user-editable selection is not a
     * hardware size.
     */
    private const val DEFAULT_SIZE_ITEM = "4"
    /**
     * These getters read the bundle on each access rather than caching the text.
     */
    private val AUTO get() = CidrDebuggerBundle.message("debug.dataBreakpoint.size.auto")
    private val OTHER get() = CidrDebuggerBundle.message("debug.dataBreakpoint.size.other")
    /**
     * A new array is built on each access, with AUTO first, so the model starts with AUTO present.
     */
    private val SIZE_ITEMS get() = arrayOf(AUTO, "1", "2", "4", "8")
    private val HARDWARE_SIZES = setOf("1", "2", "4", "8")
  }
}
