/*
 * Shows clangd message traffic in a console panel and offers toolbar actions that act on the
 * server and on per-file compile commands. Each message published on ClangServerListener.TOPIC is
 * printed on the UI thread as a timestamped direction link, which opens the JSON, followed by the
 * message text, and a filter highlights the LSP method name. A focus listener records the last
 * focused editor, and SetCompileCommandAction uses that editor's file to read and store a command
 * line in a map kept as project user data. The console, the bus connection and the focus listener
 * are all tied to the panel's disposal.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.TextConsoleBuilderImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.ex.EditorEventMulticasterEx
import com.intellij.openapi.editor.ex.FocusChangeListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.ModalityUiUtil
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import java.util.regex.Pattern

class ClangdLogPanel(project: Project) : ClangdPanelBase() {
  /**
   * Set each time an editor gains focus and never cleared here; stays null until some editor has
   * gained focus.
   */
  private var lastEditor: Editor? = null

  init {
    val consoleBuilder = TextConsoleBuilderImpl(project)
    val consoleView = consoleBuilder.console
    // The console is disposed together with the panel.
    Disposer.register(this, consoleView)
    add(consoleView.component)
    (consoleView as? ConsoleViewImpl)?.editor?.settings?.isUseSoftWraps = false

    val methodAttrs = EditorColorsManager.getInstance()
        .globalScheme
        .getAttributes(EditorColors.SEARCH_RESULT_ATTRIBUTES)

    // highlights the LSP method name in each logged message
    val methodFinder = Pattern.compile("\"method\": \"(.*?)\"")
    consoleView.addMessageFilter { line, entireLength ->
      val matcher = methodFinder.matcher(line)
      // The line is the tail of the text seen so far, so its start in the whole output is
      // entireLength minus its length. For example, an entireLength of 500 with a 120-character
      // line gives a base of 380.
      val baseOffset = entireLength - line.length
      // Only the first method name in a line is highlighted, and group 1 leaves out the
      // surrounding quotes.
      if (matcher.find()) {
        return@addMessageFilter Filter.Result(
            baseOffset + matcher.start(1),
            baseOffset + matcher.end(1),
            null,
            methodAttrs)
      }
      null
    }

    val connection = project.messageBus.connect(this)
    connection.subscribe(ClangServerListener.TOPIC, object : ClangServerListener {
      override fun onMessage(contents: String, incoming: Boolean) {
        // Runs the printing on the UI thread, at once if already there and otherwise later, so
        // that messages arriving from other threads can be shown.
        ModalityUiUtil.invokeLaterIfNeeded(ModalityState.defaultModalityState()) {
          val date = DATE_FORMAT.format(System.currentTimeMillis())
          val isInput = if (incoming) "-->" else "<--"
          val text = "$date $isInput"
          // The link captures the raw contents and the text label, so clicking it works on the
          // message as received, not on the flattened form printed next.
          consoleView.printHyperlink(text) { event ->
            showJsonInEditor(event, contents, text)
          }
          consoleView.print(" ", ConsoleViewContentType.NORMAL_OUTPUT)
          consoleView.print(contents.toOneLine(), ConsoleViewContentType.NORMAL_OUTPUT)
          consoleView.print("\n", ConsoleViewContentType.NORMAL_OUTPUT)
        }
      }
    })

    val multicaster = EditorFactory.getInstance().eventMulticaster
    // Focus listeners are only available on the extended multicaster. Otherwise lastEditor stays
    // null and the compile command action has no file to work on.
    if (multicaster is EditorEventMulticasterEx) {
      multicaster.addFocusChangeListener(object : FocusChangeListener {
        override fun focusGained(editor: Editor) {
          lastEditor = editor
        }
      }, this)
    }

    val am = ActionManager.getInstance()
    // listOfNotNull drops this action when no action is registered under that id, so the toolbar
    // is still built.
    val crashAction = am.getAction("ClangdCrashServer")
    val actions = listOfNotNull<AnAction>(
        crashAction,
        ClangdDumpServerState(),
        SetInputMirrorFileAction(),
        SetTraceFileAction(),
        SetCompileCommandAction(),
        ClangExecuteCommandAction(),
        ClangChangeModuleMapAction(),
        CloseClangdToolWindowAction()
    )

    createToolbarWithActions(*actions.toTypedArray())
  }

  @Suppress("ComponentNotRegistered")  // registration is done in code, to get correct text
  inner class SetCompileCommandAction : SetClangdProjectData<List<String>>(
      "Set compilation command for the current file",
      AllIcons.Actions.Properties,
      "Enter compilation command",
      "Compilation command for ") {

    override fun getDialogTitle(project: Project, dc: DataContext): String {
      return super.getDialogTitle(project, dc) + (currentFilePath(lastEditor) ?: "")
    }

    /**
     * Gives empty text when no editor is known or when no command was set for the file.
     */
    override fun getValue(project: Project, dc: DataContext): String {
      val filePath = currentFilePath(lastEditor) ?: return ""
      val commandsMap = getCommandsMap(project)
      val commandLine = commandsMap[filePath]
      return commandLine2Text(commandLine)
    }

    override fun setValue(project: Project, dc: DataContext, text: String) {
      // Without a known file, nothing is stored.
      val filePath = currentFilePath(lastEditor) ?: return
      val commandsMap = getCommandsMap(project)
      commandsMap[filePath] = text2CommandLine(text)
    }

    /**
     * On first use this creates an empty map and stores it on the project, so later reads and
     * writes go through that same map.
     */
    private fun getCommandsMap(project: Project): MutableMap<String, List<String>> {
      val commandsMap = project.getUserData(ClangDaemonContext.USER_DEFINED_COMPILATION_COMMANDS)
      if (commandsMap != null) {
        return commandsMap
      }
      val newMap = HashMap<String, List<String>>()
      project.putUserData(ClangDaemonContext.USER_DEFINED_COMPILATION_COMMANDS, newMap)
      return newMap
    }

    private fun text2CommandLine(text: String): List<String> {
      // The text is split by shell rules, so the double quotes and backslash escapes written by
      // quoteOption are read as quoting, not as literal characters.
      return CidrSwitchBuilder.parseArgs(text, CidrCompilerSwitches.Format.BASH_SHELL)
    }

    /**
     * Joins options with single spaces, quoting options that are empty or contain whitespace,
     * quotes or backslashes. A null entry means no command was set and gives empty text.
     */
    private fun commandLine2Text(commandLine: List<String>?): String {
      if (commandLine == null) {
        return ""
      }
      val sb = StringBuilder()
      // rest becomes true after the first option, so a space is written only between options. For
      // example, ["-I", "a b"] gives: -I "a b".
      var rest = false
      for (option in commandLine) {
        if (rest) {
          sb.append(" ")
        }
        sb.append(quoteOption(option))
        rest = true
      }
      return sb.toString()
    }

    private fun quoteOption(option: String): String {
      // Plain options pass through unchanged. An empty option fails the first test and is written
      // as "", so it still appears as an option.
      if (option.isNotEmpty() && option.none { it.isWhitespace() || it == '"' || it == '\'' || it == '\\' }) {
        return option
      }
      // Backslashes are doubled before quotes are escaped. In the other order, the backslash added
      // for a quote would be doubled too: a"b would become "a\\"b" instead of "a\"b".
      return "\"" + option.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    }

    private fun currentFilePath(editor: Editor?): String? {
      if (editor == null) {
        return null
      }
      val file = FileDocumentManager.getInstance().getFile(editor.document)
      return file?.path
    }
  }

}
