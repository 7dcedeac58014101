/*
 * Modeless dialog that sends a user-written call to a running clangd server. The form binds a
 * checkbox, a method field with stored history and a JSON editor to the request, method and params
 * of command. The method must not be blank and params must parse as JSON before OK is accepted. On
 * OK the form values are copied into command, the dialog closes and executeCommand finds the
 * provider, its started ClangdLanguageService and that service's remote endpoint. It shows a
 * notification and stops at the first one missing, and otherwise sends either a request or a
 * notification.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.intellij.json.JsonFileType
import com.intellij.openapi.editor.ex.util.EditorUtil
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
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.toMutableProperty
import com.intellij.ui.layout.ValidationInfoBuilder
import com.intellij.util.ui.JBUI
import com.jetbrains.cidr.lang.daemon.ClangdBundle
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdLanguageService
import javax.swing.JComponent
import javax.swing.JTextField

/**
 * MODELESS keeps the rest of the IDE usable while the dialog is open.
 */
internal class ClangCommandDialog(val project: Project) : DialogWrapper(project, true, IdeModalityType.MODELESS) {
  val command: ClangCommand = ClangCommand()
  private lateinit var panel: DialogPanel

  init {
    title = ClangdBundle.message("execute.command.dialog.title")
    setOKButtonText(ClangdBundle.message("execute.command.ok.button.text"))

    // DialogWrapper.init calls createCenterPanel, so panel is assigned here; initValidation then
    // starts checking the fields.
    init()
    initValidation()
  }

  override fun createCenterPanel(): JComponent {
    // Reports an error when the text field is empty or blank
    fun ValidationInfoBuilder.validator(it: JTextField, message: String): ValidationInfo? {
      // A null text gives null from the safe call, which is not false, so a null field is rejected
      // just like a blank one.
      if (it.text?.isBlank() != false) {
        return error(message)
      } else {
        return null
      }
    }

    panel = panel {
      row(label = ClangdBundle.message("clangd.execute.command.panel.label.request")) {
        checkBox(ClangdBundle.message("clangd.execute.command.panel.label.request"))
          .bindSelected(command::request)
      }

      row(label = ClangdBundle.message("clangd.execute.command.panel.label.method")) {
        // The key names the stored history, so method names entered earlier are offered again the
        // next time the dialog opens.
        cell(TextFieldWithStoredHistory("ClangCommandDialog.method"))
            .align(AlignX.FILL)
            .bind(
                componentGet = { field: TextFieldWithStoredHistory -> field.text },
                componentSet = { field: TextFieldWithStoredHistory, text: String -> field.text = text },
                prop = command::method.toMutableProperty()
            )
            .validationOnInput { validator(it.textEditor, ClangdBundle.message("execute.command.method.empty.error.message")) }
            .validationOnApply { validator(it.textEditor, ClangdBundle.message("execute.command.method.empty.error.message")) }
      }

      row {
        cell(EditorTextField(project, JsonFileType.INSTANCE).apply {
          setOneLineMode(false)
          setFontInheritedFromLAF(false)
          font = EditorUtil.getEditorFont()
        })
            .align(Align.FILL)
            .label(ClangdBundle.message("clangd.execute.command.panel.label.params"), LabelPosition.TOP)
            .bind(
                componentGet = { editor: EditorTextField -> editor.document.text },
                componentSet = { editor: EditorTextField, text: String -> editor.text = text },
                prop = command::params.toMutableProperty()
            )
            .validationOnApply {
              // A successful parse returns null, meaning no error; a JsonParseException keeps OK
              // from being applied and shows the invalid-JSON message.
              try {
                JsonParser.parseString(it.text)
                null
              } catch (ex: JsonParseException) {
                error(ClangdBundle.message("clangd.execute.command.panel.notify.invalid.json"))
              }
            }
      }.resizableRow()
    }

    // Uses the size saved under this key if there is one, otherwise 640 by 480 scaled for the
    // screen.
    panel.preferredSize = DimensionService.getInstance().getSize("ClangCommandDialog") ?: JBUI.size(640, 480)

    return panel
  }

  override fun doOKAction() {
    // apply must run before executeCommand so command holds the values now in the fields;
    // super.doOKAction closes the dialog first.
    panel.apply()
    super.doOKAction()
    executeCommand()
  }

  private fun executeCommand() {
    // If parseParams throws JsonParseException, only a notification is shown and nothing is sent.
    val params  = try {
      command.parseParams()
    } catch (ex: JsonParseException) {
      showNotification(project, ClangdBundle.message("clangd.execute.command.panel.notify.invalid.json"))
      return
    }
    val provider = ClangLanguageServiceProvider.getProvider(project)
    if (provider == null) {
      showNotification(project, "ClangLanguageServiceProvider not found")
      return
    }
    // A provider that has not started, or whose service is not a ClangdLanguageService, gives null
    // here.
    val server = provider.ifStarted as? ClangdLanguageService
    if (server == null) {
      showNotification(project, "ClangdLanguageService not found")
      return
    }

    val connection = server.remoteEndpoint()
    if (connection == null) {
      showNotification(project, "ServerConnection not found")
      return
    }

    // The value returned by request is not used, so no response is shown to the user.
    if (command.request) {
      connection.request(command.method, params)
    } else {
      connection.notify(command.method, params)
    }
  }
}
