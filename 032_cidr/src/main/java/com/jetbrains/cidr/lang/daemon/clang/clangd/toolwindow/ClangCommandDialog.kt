/*
 * Shows a modeless dialog for sending a hand-written command to the running clangd language
 * service: a method name, a request-or-notification flag and JSON params. The form fields are
 * bound to one ClangCommand instance. On OK, panel.apply copies the field values into it, the
 * dialog closes, and executeCommand parses the params and looks up provider, service and endpoint
 * in turn. A failure at any step calls showNotification and returns without sending.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.google.gson.JsonParseException
import com.intellij.json.JsonFileType
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.DimensionService
import com.intellij.ui.EditorTextField
import com.intellij.ui.TextFieldWithStoredHistory
import com.intellij.ui.layout.ValidationInfoBuilder
import com.intellij.ui.layout.panel
import com.intellij.ui.layout.toBinding
import com.intellij.util.ui.JBUI
import com.jetbrains.cidr.lang.daemon.ClangdBundle
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdLanguageService
import javax.swing.JComponent
import javax.swing.JTextField

private class ClangCommandDialog(val project: Project) : DialogWrapper(project, true, IdeModalityType.MODELESS) {
  private lateinit var panel: DialogPanel

  /**
   * The form's bindings read from and write to this object, so it holds the edited values only
   * after panel.apply runs.
   */
  val command = ClangCommand()

  init {
    title = ClangdBundle.message("execute.command.dialog.title")
    setOKButtonText(ClangdBundle.message("execute.command.ok.button.text"))
    // init() calls createCenterPanel, which assigns the lateinit panel, so it must run before
    // doOKAction can touch panel.
    init()
    initValidation()
  }

  override fun createCenterPanel(): JComponent? {
    // Reports the given message when the field has no text
    fun ValidationInfoBuilder.validator(field: JTextField, message: String): ValidationInfo? =
      if (field.text.isNullOrBlank()) error(message) else null

    panel = panel {
      row(ClangdBundle.message("clangd.execute.command.panel.label.request")) {
        checkBox(ClangdBundle.message("clangd.execute.command.panel.label.request"), command::request)
      }
      row(ClangdBundle.message("clangd.execute.command.panel.label.method")) {
        val textField = TextFieldWithStoredHistory("CLANG_METHOD_NAME_FIELD")
        // The binding copies text between the field and command.method; the value reaches command
        // only on apply.
        textField(grow)
          .withBinding(
            { component -> component.text },
            { component, value -> component.text = value },
            command::method.toBinding()
          )
          .withValidationOnInput {
            validator(it.textEditor, ClangdBundle.message("execute.command.method.empty.error.message"))
          }
          .withValidationOnApply {
            validator(it.textEditor, ClangdBundle.message("execute.command.method.empty.error.message"))
          }
          .onApply { textField.addCurrentTextToHistory() }
          .focused()
      }
      row {
        cell(isVerticalFlow = true, isFullWidth = true) {
          label(ClangdBundle.message("clangd.execute.command.panel.label.params"))
          val textEditor = EditorTextField(project, JsonFileType.INSTANCE)
          textEditor.setOneLineMode(false)
          textEditor.isFontInheritedFromLAF = false
          textEditor.font = EditorUtil.getEditorFont()
          textEditor(grow, pushY)
            .withBinding(
              { component -> component.document.text },
              { component: EditorTextField, value: String -> component.document.setText(value) },
              command::params.toBinding()
            )
            .withValidationOnApply {
              try {
                // Parses a throwaway ClangCommand so that validation does not change the bound
                // command before apply.
                ClangCommand(request = false).apply { params = it.document.text }.parseParams()
                null
              } catch (ex: JsonParseException) {
                // Falls back to an empty message when the parse exception has none.
                error(ex.message ?: "")
              }
            }
        }
      }
    }
    // Uses a size stored under the "ClangCommandDialog" key if there is one, otherwise 640 by 480.
    panel.preferredSize = DimensionService.getInstance().getSize("ClangCommandDialog") ?: JBUI.size(640, 480)
    return panel
  }

  override fun doOKAction() {
    // Must come before executeCommand, or the command would still hold the values it had before
    // the edit.
    panel.apply()
    super.doOKAction()
    executeCommand()
  }

  private fun executeCommand() {
    val params = try {
      command.parseParams()
    } catch (ex: JsonParseException) {
      showNotification(project, ClangdBundle.message("clangd.execute.command.panel.notify.invalid.json"))
      return
    }
    val provider = ClangLanguageServiceProvider.getProvider(project) ?: run {
      showNotification(project, "ClangLanguageServiceProvider not found")
      return
    }
    val service = provider.ifStarted as? ClangdLanguageService ?: run {
      showNotification(project, "ClangdLanguageService not found")
      return
    }
    val serverConnection = service.remoteEndpoint() ?: run {
      showNotification(project, "ServerConnection not found")
      return
    }
    // A checked box sends a request and an unchecked one sends a notification; any reply to the
    // request is not used here.
    if (command.request) {
      serverConnection.request(command.method, params)
    } else {
      serverConnection.notify(command.method, params)
    }
  }
}
