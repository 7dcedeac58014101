/*
 * Builds a tabbed tool-window panel for the clangd indexer service with an LSP message log, an
 * application log with controls for indexing threads and modules cache size, and an index query
 * viewer. Top-level helpers print to consoles on the UI thread, squeeze text into one line, open
 * JSON text in an editor and raise error notifications. The panel subscribes to service-start
 * events on the project bus and also connects to an indexer that is already running, so the logs
 * attach in either order. Settings changes and indexer commands go through actWithService, which
 * checks the service before running anything, and report their outcome through a
 * CompletableFuture<Boolean>.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.json.JsonLanguage
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.ModalityUiUtil

import java.text.SimpleDateFormat

import org.jetbrains.annotations.Nls
import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.TextConsoleBuilderImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import com.intellij.ui.TabbedPaneImpl
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.layout.CCFlags
import com.intellij.ui.layout.Row
import com.intellij.ui.layout.panel
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProviderListener
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdIndexerService
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexerParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings
import java.util.concurrent.CompletableFuture
import java.util.regex.Pattern
import javax.swing.ComboBoxModel
import javax.swing.DefaultComboBoxModel
import javax.swing.JButton
import javax.swing.SwingConstants
import javax.swing.text.DefaultStyledDocument

/**
 * Formats times as hour.minute.second.millis, for example 14.03.07.125.
 */
internal val DATE_FORMAT: SimpleDateFormat = SimpleDateFormat("HH.mm.ss.SSS")
/**
 * Matches runs of newlines, carriage returns and other whitespace so that toOneLine can replace
 * each run with a single space.
 */
private val WHITESPACES = "(\\n|\\r|\\s)+".toRegex()

internal fun printConsole(console: ConsoleView, message: String) {
  // Runs at once when already on the UI thread, otherwise later; the trailing newline puts each
  // message on its own console line.
  ModalityUiUtil.invokeLaterIfNeeded(ModalityState.defaultModalityState()) {
    console.print(
      message,
      ConsoleViewContentType.NORMAL_OUTPUT
    )
    console.print("\n", ConsoleViewContentType.NORMAL_OUTPUT)
  }
}

internal fun toOneLine(s: String): String {
  // Shortening comes first, so the 320-character limit counts the original whitespace; a suffix
  // length of 0 puts the ellipsis at the end. Whitespace runs then collapse, so "a\n  b" becomes
  // "a b".
  val s1 = StringUtil.shortenTextWithEllipsis(s, 320, 0)
  return s1.replace(WHITESPACES, " ")
}

internal fun showJsonInEditor(project: Project, text: String, caption: String) {
  // Nothing is opened for a disposed project.
  if (project.isDisposed) {
    return
  }

  // The file is in-memory only and tagged as JSON, so the editor highlights it without writing it
  // to disk.
  val file = LightVirtualFile(caption, JsonLanguage.INSTANCE, text)
  FileEditorManager.getInstance(project).openFile(file, true)
}

internal fun showNotification(project: Project, @Nls message: String) {
  // The group is looked up by its id, and every message is raised as an ERROR notification.
  val group = NotificationGroupManager.getInstance().getNotificationGroup("Clang Execute Command")
  group.createNotification(message, NotificationType.ERROR).notify(project)
}

class ClangdIndexerPanel(project: Project) : ClangdPanelBase() {
  private val indexViewerState = IndexViewerState()
  /**
   * The stored setting replaces the default of 4000 MB in the state.
   */
  private val indexAppState = IndexAppState().apply {
    indexerModulesCacheMb = ClangdSettings.getInstance(project).indexerModulesCacheMb
  }

  init {
    val contentTabs = TabbedPaneImpl(SwingConstants.TOP)
    add(contentTabs)

    val lspView = createLspLog(project)
    contentTabs.add("LSP Log", lspView.component)

    val (appPanel, appView) = createAppLog(project)
    contentTabs.add("App Log", appPanel)
    with(indexAppState) {
      this.appPanel = appPanel
      this.appConsoleView = appView
    }

    val indexViewerPanel = createIndexViewer(project)
    indexViewerState.indexViewer = indexViewerPanel
    contentTabs.add("Index Viewer", indexViewerPanel)

    // The connection is disposed with the panel, and only services whose descriptor is "indexer"
    // are attached.
    project.messageBus.connect(this).subscribe(ClangLanguageServiceProviderListener.TOPIC, object : ClangLanguageServiceProviderListener {
      override fun onServiceStarted(service: ClangLanguageService) {
        if (service.descriptor == "indexer") {
          connectToService(service, lspView, appView)
        }
      }
    })
    // Covers an indexer that started before this panel was created; connectToService ignores null
    // and dummy services.
    connectToService(ClangLanguageServiceProvider.getProvider(project)?.ifStartedIndexer, lspView, appView)

    val actions = arrayOf<AnAction>(
      ClangdDumpIndexerState()
    )
    createToolbarWithActions(*actions)
  }

  private fun createLspLog(project: Project): ConsoleView {
    val view = TextConsoleBuilderImpl(project).console
    Disposer.register(this, view)
    (view as? ConsoleViewImpl)?.editor?.settings?.isUseSoftWraps = false
    // coloring of the log (jsons are shown in the one line - it's hard to look a log without coloring here)
    // highlighting of JSON's "method", something like
    // - find "method": "METHOD_NAME"
    // - skip '"method": "'
    // - highlight 'METHOD_NAME'
    val highlightAttributes = EditorColorsManager.getInstance().globalScheme.getAttributes(EditorColors.SEARCH_RESULT_ATTRIBUTES)
    // The non-greedy group captures the method name up to the next quote, so for "method":
    // "textDocument/didOpen" group 1 is textDocument/didOpen.
    val pattern = Pattern.compile("\"method\": \"(.*?)\"")
    view.addMessageFilter { line, entireLength ->
      val matcher = pattern.matcher(line)
      // entireLength is the console text length up to the end of this line, so subtracting the
      // line length gives the line's start offset. For example, 500 - 80 = 420, and a group
      // starting at 12 in the line is highlighted from 432.
      val lineOffset = entireLength - line.length
      if (matcher.find()) {
        val start = lineOffset + matcher.start(1)
        val end = lineOffset + matcher.end(1)
        // Only the first match on a line is highlighted, with no hyperlink attached.
        Filter.Result(start, end, null, highlightAttributes)
      }
      else {
        // Returning null leaves the line unhighlighted.
        null
      }
    }

    return view
  }

  private fun createAppLog(project: Project): Pair<DialogPanel, ConsoleView> {
    val view = TextConsoleBuilderImpl(project).console
    Disposer.register(this, view)
    (view as? ConsoleViewImpl)?.editor?.settings?.isUseSoftWraps = false

    val numberCpus = Runtime.getRuntime().availableProcessors()
    // The range is inclusive, so 8 processors give the choices 0 through 8, nine entries in all.
    val threadsItems = (0..numberCpus).toList().toTypedArray()
    val threadsModel = DefaultComboBoxModel(threadsItems)
    // The saved value is selected before the listener is attached, so this initial selection does
    // not fire it.
    threadsModel.selectedItem = ClangdSettings.getInstance(project).indexingThreadsNum
    threadsModel.addListDataListener(IndexingThreadsListener(threadsModel, project, this, view))

    // Cache size choices run from 500 to 7000 MB in steps of 500.
    val modulesCacheItems = listOf(500, 1000, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000, 5500, 6000, 6500, 7000).toTypedArray()
    val modulesCacheModel = DefaultComboBoxModel(modulesCacheItems)
    modulesCacheModel.selectedItem = ClangdSettings.getInstance(project).indexerModulesCacheMb
    modulesCacheModel.addListDataListener(ModulesCacheListener(modulesCacheModel, project, this, view))

    // Controls sit in the first row and the log console in the second.
    val panel = panel {
      row {
        cellAppPanelRow(project, this@ClangdIndexerPanel, view, threadsModel, modulesCacheModel)
      }
      row {
        cellAppLogRow(view)
      }
    }

    return Pair(panel, view)
  }

  private fun Row.cellAppPanelRow(project: Project,
                                  disposable: Disposable,
                                  view: ConsoleView,
                                  threadsModel: ComboBoxModel<Int>,
                                  modulesCacheModel: ComboBoxModel<Int>
  ) = component(AppPanelRow(project, disposable, view, threadsModel, modulesCacheModel))

  private fun Row.cellAppLogRow(view: ConsoleView) = component(AppLogRow(view))

  private fun createIndexViewer(project: Project): DialogPanel {
    val logArea = JBTextArea(DefaultStyledDocument()).apply {
      isEditable = false
    }

    return panel {
      row {
        cellQueryRow(project, logArea)
      }
      row {
        cellIndexViewerRow(logArea)
      }
    }
  }

  private fun Row.cellQueryRow(project: Project, logArea: JBTextArea) {
    // The query text field stretches horizontally and takes focus when the panel is shown.
    textField(indexViewerState::query).constraints(growX, CCFlags.pushX).focused()
    checkBox("Only CLion Index", indexViewerState::onlyCLionIndex)
    button("Query", QueryAction(this@ClangdIndexerPanel, project, logArea))
  }

  private fun Row.cellIndexViewerRow(logArea: JBTextArea) = component(IndexViewerRow(logArea))

  /**
   * The future completes true when the settings notification finishes without an exception and
   * with a true or null result. It completes false on an exception, on a false result, or when
   * actWithService refuses to run.
   */
  fun updateSettings(project: Project, console: ConsoleView): CompletableFuture<Boolean> {
    val result = CompletableFuture<Boolean>()
    val succeed = actWithService(project, console) { indexerService ->
      val params = createIndexerParams(project, indexerService.clangdModulesPath)
      indexerService.notifySettingsChanged(params).whenComplete { res: Boolean?, ex: Throwable? ->
        if (ex == null && (res ?: true)) {
          console.print("setMode: success\n", ConsoleViewContentType.NORMAL_OUTPUT)
          result.complete(true)
        }
        else {
          console.print("setMode: failed\n", ConsoleViewContentType.NORMAL_OUTPUT)
          result.complete(false)
        }
      }
    }
    if (!succeed) {
      result.complete(false)
    }

    return result
  }

  /**
   * Reads every indexer option from the project settings and pairs it with the modules path
   * reported by the service.
   */
  private fun createIndexerParams(project: Project, clangdModulesPath: String): ClionIndexerParams {
    val settings = ClangdSettings.getInstance(project)
    val skipBodies = settings.indexerSkipBodies
    val skipII = settings.indexerSkipImplicitInstantiations
    val modulesCacheMb = settings.indexerModulesCacheMb
    val indexingThreadsNum = settings.indexingThreadsNum
    val restrictUpdatingThreadsNum = settings.indexerRestrictUpdatingThreads
    val showDebugMessages = settings.indexerShowDebugMessages
    return ClionIndexerParams(clangdModulesPath, skipBodies, skipII, modulesCacheMb, indexingThreadsNum, restrictUpdatingThreadsNum,
                              showDebugMessages)
  }

  private fun runIndexerCommand(project: Project,
                                console: ConsoleView,
                                command: String,
                                arguments: String = ""): CompletableFuture<Boolean> {
    val result = CompletableFuture<Boolean>()
    // The result future goes to RunIndexerCommand; it is completed false here only when the
    // service check fails.
    val succeed = actWithService(project, console, RunIndexerCommand(command, arguments, console, result))
    if (!succeed) {
      result.complete(false)
    }
    return result
  }

  /**
   * Returns false without running the block when there is no provider or started indexer, which is
   * silent, or when the service is a dummy or of another type, which prints a reason to the
   * console.
   */
  private fun actWithService(project: Project, console: ConsoleView, block: (service: ClangdIndexerService) -> Unit): Boolean {
    val provider = ClangLanguageServiceProvider.getProvider(project) ?: return false
    val service = provider.ifStartedIndexer ?: return false
    if (service.isDummy) {
      console.print("Service is not started yet!\n", ConsoleViewContentType.NORMAL_OUTPUT)
      return false
    }
    if (service !is ClangdIndexerService) {
      console.print("Service is not an instance of ${ClangdIndexerService::class.java.simpleName}\n", ConsoleViewContentType.NORMAL_OUTPUT)
      return false
    }
    block(service)
    return true
  }

  private fun connectToService(service: ClangLanguageService?, lspView: ConsoleView, appView: ConsoleView) {
    if (service == null || service.isDummy) {
      return
    }

    if (service is ClangdIndexerService) {
      // The buffered app log is joined with newlines and printed once, so ["a", "b"] prints
      // "a\nb". The first takeIf keeps reduce away from an empty list, on which it throws.
      service.copyOfAppLog.takeIf { it.isNotEmpty() }?.reduce { a: String, b: String -> "$a\n$b" }.takeIf { !it.isNullOrEmpty() }
        ?.let {
          printConsole(appView, it)
        }
    }

    // Later server log events go to the LSP and App consoles until the panel is disposed.
    service.messageBus.connect(this).subscribe(ClangServerListener.TOPIC, ClangServerLogListener(lspView, appView))
  }

  /**
   * Holds the viewer's query and index filter, which the row controls bind to.
   */
  data class IndexViewerState(var query: String = "",
                              var onlyCLionIndex: Boolean = true,
                              var indexViewer: DialogPanel? = null
  )

  /**
   * Holds the App Log tab's widgets and cache size; init fills in the panel and console.
   */
  data class IndexAppState(
    var pauseButton: JButton? = null,
    var appConsoleView: ConsoleView? = null,
    var appPanel: DialogPanel? = null,
    var indexerModulesCacheMb: Int = 4000
  )
}
