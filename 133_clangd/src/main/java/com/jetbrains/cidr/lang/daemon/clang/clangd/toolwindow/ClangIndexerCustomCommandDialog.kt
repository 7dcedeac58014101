/*
 * A modeless dialog collects an indexer command and its free-form arguments, then runs them in the
 * indexer app console. createCenterPanel builds a two-row form bound to cmdAndArg, and a blank
 * command is rejected both while typing and on apply. Pressing Execute copies the field values
 * into cmdAndArg, closes the dialog and only then starts the command. The dialog size comes from
 * DimensionService and falls back to 640x480.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.DimensionService
import com.intellij.ui.EditorTextField
import com.intellij.ui.TextFieldWithStoredHistory
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.LabelPosition
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.toMutableProperty
import com.intellij.ui.layout.ValidationInfoBuilder
import com.intellij.util.ui.JBUI
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIndexerCommand
import org.jetbrains.annotations.Nls

import javax.swing.JComponent
import javax.swing.JTextField

class ClangIndexerCustomCommandDialog(
  val project: Project,
  val appState: IndexAppState,
  val isStateful: Boolean
) : DialogWrapper(project, true, IdeModalityType.MODELESS) {

  /**
   * Assigned in createCenterPanel, which init() triggers, so it is set before doOKAction can use
   * it.
   */
  private lateinit var panel: DialogPanel

  /**
   * Holds the bound command and arguments; it is only updated when panel.apply() runs, not on
   * every keystroke.
   */
  val cmdAndArg = CmdAndArg()

  init {
    title = "Specify indexer command"
    setOKButtonText("Execute")
    // init() builds the UI through createCenterPanel, so the validators exist before
    // initValidation enables them.
    init()
    initValidation()
  }

  override fun createCenterPanel(): JComponent {
    panel = panel {
      row("Command:") {
        // The string identifies the stored history list that this field reads and appends to.
        val textField = TextFieldWithStoredHistory("CLANG_INDEXER_COMMAND_FIELD")
        cell(textField)
          .align(AlignX.FILL)
          .bind(TextFieldWithStoredHistory::getText, TextFieldWithStoredHistory::setText, cmdAndArg::command.toMutableProperty())
          .validationOnInput {
            validator(this, it.textEditor, "Command shouldn't be empty")
          }
          .validationOnApply {
            validator(this, it.textEditor, "Command shouldn't be empty")
          }
          .onApply {
            // onApply runs during panel.apply() in doOKAction, so only executed commands are added
            // to the history.
            textField.addCurrentTextToHistory()
          }
          .focused()
      }

      row {
        val textEditor = EditorTextField(project, PlainTextFileType.INSTANCE).apply {
          setOneLineMode(false)
          setFontInheritedFromLAF(false)
          font = EditorUtil.getEditorFont()
        }

        cell(textEditor)
          .align(Align.FILL)
          .label("Arguments:", LabelPosition.TOP)
          .bind(
            { textEditor -> textEditor.text },
            { textEditor, text -> textEditor.text = text },
            cmdAndArg::arguments.toMutableProperty()
          )
      }.resizableRow()
    }

    // Null on first use, when no size has been stored under this key, so the 640x480 default
    // applies.
    val size = DimensionService.getInstance().getSize("ClangIndexerCommandDialog", project)
    panel.preferredSize = size ?: JBUI.size(640, 480)

    return panel
  }

  override fun doOKAction() {
    // Apply must come first so cmdAndArg holds the edited text before the dialog closes and
    // executeCommand reads it.
    panel.apply()
    super.doOKAction()
    executeCommand()
  }

  private fun executeCommand() {
    val appConsoleView = appState.appConsoleView
    // The dialog is already closed here, so without a console the entered command is dropped after
    // the notification.
    if (appConsoleView == null) {
      showNotification(project, "Indexer App Console is not created yet!")
      return
    }

    runIndexerCommand(project, appConsoleView, isStateful, ClangIndexerCommand(cmdAndArg.command, cmdAndArg.arguments))
  }

  private fun validator(
    builder: ValidationInfoBuilder,
    textEditor: JTextField,
    message: @Nls(capitalization = Nls.Capitalization.Sentence) String
  ): ValidationInfo? {
    // Whitespace-only input such as "   " also fails; returning null marks the field as valid.
    return if (textEditor.text.isNullOrBlank()) {
      builder.error(message)
    }
    else null
  }

}
