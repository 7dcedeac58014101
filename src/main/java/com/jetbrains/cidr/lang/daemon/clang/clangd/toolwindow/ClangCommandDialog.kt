/*
 * Lets a user type a clangd method name, choose request or notification, and enter JSON params,
 * then sends them to the running clangd server. The form fields are bound to the shared command
 * object, and panel.apply copies them into it on OK. executeCommand then parses the params and
 * looks up the provider, the started ClangdLanguageService and its remote endpoint in turn. It
 * shows a notification and stops at the first one that is missing.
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

internal class ClangCommandDialog(
  val project: Project
) : DialogWrapper(project, true, IdeModalityType.MODELESS) {

  /**
   * Bound to the form fields; it starts as a notification, so the request checkbox begins
   * unchecked.
   */
  val command = ClangCommand(request = false)

  init {
    title = ClangdBundle.message("execute.command.dialog.title")
    setOKButtonText(ClangdBundle.message("execute.command.ok.button.text"))
    // init builds the center panel, so createCenterPanel runs here and sets the panel field before
    // validation starts.
    init()
    initValidation()
  }

  private lateinit var panel: DialogPanel

  override fun createCenterPanel(): JComponent {
    panel = panel {
      row(ClangdBundle.message("clangd.execute.command.panel.label.request")) {
        checkBox(ClangdBundle.message("clangd.execute.command.panel.label.request"))
          .bindSelected(command::request)
      }
      row(ClangdBundle.message("clangd.execute.command.panel.label.method")) {
        // The key names the stored history; onApply adds the current text to it so earlier method
        // names can be picked again.
        val methodNameField = TextFieldWithStoredHistory("CLANG_METHOD_NAME_FIELD")
        cell(methodNameField)
          .align(AlignX.FILL)
          .bind(TextFieldWithStoredHistory::getText,
                TextFieldWithStoredHistory::setText,
                command::method.toMutableProperty())
          .validationOnInput {
            validator(this, it.textEditor, ClangdBundle.message("execute.command.method.empty.error.message"))
          }
          .validationOnApply {
            validator(this, it.textEditor, ClangdBundle.message("execute.command.method.empty.error.message"))
          }
          .onApply { methodNameField.addCurrentTextToHistory() }
          .focused()
      }
      row {
        fun editor() = EditorTextField(project, JsonFileType.INSTANCE).apply {
          setOneLineMode(false)
          setFontInheritedFromLAF(false)
          font = EditorUtil.getEditorFont()
        }
        cell(editor())
          .align(Align.FILL)
          .label(ClangdBundle.message("clangd.execute.command.panel.label.params"),
                 LabelPosition.TOP)
          .bind({ component -> component.document.text }, { component, text -> component.text = text },
                command::params.toMutableProperty())
          .validationOnApply {
            try {
              // Parses a throwaway command so the bound command stays unchanged until apply; only
              // a thrown parse error counts, and empty text passes.
              ClangCommand(request = false).apply { params = it.document.text }.parseParams()
              return@validationOnApply null
            }
            catch (ex: JsonParseException) {
              return@validationOnApply error(ex.message ?: "")
            }
          }
      }.resizableRow()
    }

    // Uses a size stored under this key for the project if one exists, otherwise 640 by 480 scaled
    // by JBUI.
    panel.preferredSize = DimensionService.getInstance().getSize("ClangCommandDialog", project) ?: JBUI.size(640, 480)
    return panel
  }

  override fun doOKAction() {
    // Copies the field values into command before the dialog closes and the command is sent.
    panel.apply()
    super.doOKAction()

    executeCommand()
  }

  private fun executeCommand() {
    val params = try {
      command.parseParams()
    }
    catch (ex: JsonParseException) {
      showNotification(project, ClangdBundle.message("clangd.execute.command.panel.notify.invalid.json"))
      return
    }

    val provider = ClangLanguageServiceProvider.getProvider(project)
                   ?: run {
                     showNotification(project, "ClangLanguageServiceProvider not found")
                     return
                   }
    // A provider whose service has not started, or is not a ClangdLanguageService, ends here with
    // a notification.
    val clangdService: ClangdLanguageService = provider.ifStarted as? ClangdLanguageService
                                               ?: run {
                                                 showNotification(project, "ClangdLanguageService not found")
                                                 return
                                               }
    val connection = clangdService.remoteEndpoint()
                     ?: run {
                       showNotification(project, "ServerConnection not found")
                       return
                     }

    // The checkbox picks the message kind: a request that expects a reply, or a one-way
    // notification, both with the same method and params.
    if (command.request) {
      connection.request(command.method, params)
    }
    else {
      connection.notify(command.method, params)
    }
  }

  /**
   * Shared by the input and apply checks on the method field: null, empty or whitespace-only text
   * gives an error with the given message.
   */
  private fun validator(field: ValidationInfoBuilder, component: JTextField, message: String): ValidationInfo? =
    if (component.text?.isNotBlank() == true) {
      null
    }
    else {
      field.error(message)
    }

}
