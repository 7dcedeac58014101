/*
 * Builds a clangd indexer tool window panel with four tabs: an LSP log console, an app log console
 * with thread and cache choosers, an index viewer, and an index options form. The panel attaches
 * to the running indexer both when it is built and whenever the provider reports a started service
 * whose descriptor is "indexer". On attach it replays the service's buffered app log, passes pause
 * events to the UI thread and subscribes both consoles to server messages. Settings updates and
 * commands go through actWithService, which checks for a started ClangdIndexerService before
 * running a block and completes the returned future with false otherwise.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.TextConsoleBuilderImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import com.intellij.ui.TabbedPaneImpl
import com.intellij.ui.components.JBTabbedPane
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ModalityUiUtil
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProviderListener
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIndexerCommand
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdIndexerService
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexerParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings
import java.util.concurrent.CompletableFuture
import java.util.regex.Pattern
import javax.swing.DefaultComboBoxModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.SwingConstants
import javax.swing.text.DefaultStyledDocument
import com.intellij.ide.ui.RegistryBooleanOptionDescriptor
import com.intellij.json.JsonLanguage
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.util.text.StringUtil
import com.intellij.profile.codeInspection.ui.addScrollPaneIfNecessary
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.bindSelected
import com.jetbrains.cidr.lang.daemon.ClangdBundle
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettingsListener
import java.text.SimpleDateFormat
import org.jetbrains.annotations.Nls

class ClangdIndexerPanel(project: Project) : ClangdPanelBase() {
  /**
   * Mutable state for the index viewer tab; indexViewer is filled in by init after
   * createIndexViewer returns.
   */
  data class IndexViewerState(var query: String = "",
                              var onlyCLionIndex: Boolean = true,
                              var indexViewer: DialogPanel? = null)

  /**
   * Mutable state for the app log tab; the 4000 default is replaced in init by the project's
   * stored cache size.
   */
  data class IndexAppState(var pauseButton: JButton? = null,
                           var appConsoleView: ConsoleView? = null,
                           var appPanel: DialogPanel? = null,
                           var indexerModulesCacheMb: Int = 4000)

  data class IndexOptsState(var indexOptsPanel: JComponent? = null)

  /**
   * Internal rather than private, so code elsewhere in the module can read it.
   */
  internal val indexViewerState: ClangdIndexerPanel.IndexViewerState = IndexViewerState()
  internal val indexAppState: ClangdIndexerPanel.IndexAppState = IndexAppState()

  private val indexOptsState: ClangdIndexerPanel.IndexOptsState = IndexOptsState()

  private val tabbedPane: JBTabbedPane

  init {
    // Copied from settings once at construction; later changes to the setting are not mirrored
    // into this field here.
    indexAppState.indexerModulesCacheMb = ClangdSettings.getInstance(project).indexerModulesCacheMb

    tabbedPane = TabbedPaneImpl(SwingConstants.TOP)
    add(tabbedPane)

    val lspConsoleView = createLspLog(project)
    tabbedPane.add("LSP Log", lspConsoleView.component)

    val (appPanel, appConsoleView) = createAppLog(project)
    tabbedPane.add("App Log", appPanel)

    indexAppState.let {
      it.appPanel = appPanel
      it.appConsoleView = appConsoleView
    }

    indexViewerState.indexViewer = createIndexViewer(project)
    tabbedPane.add("Index Viewer", indexViewerState.indexViewer)

    // The panel is passed as the parent disposable, so the options panel's settings subscription
    // ends when this panel is disposed.
    indexOptsState.indexOptsPanel = createIndexOptionsPanel(project, this)
    tabbedPane.add("Index Opts", indexOptsState.indexOptsPanel)

    // Tied to this panel's lifetime, so the subscription ends on disposal.
    val messageBusConnection = project.messageBus.connect(this)
    messageBusConnection.subscribe(ClangLanguageServiceProviderListener.TOPIC, object : ClangLanguageServiceProviderListener {
      override fun onServiceStarted(service: ClangLanguageService) {
        // Services with any other descriptor are ignored.
        if (service.descriptor == "indexer") {
          connectToService(service, lspConsoleView, appConsoleView)
        }
      }
    })
    // Covers an indexer that started before this panel existed; with no provider or no started
    // indexer the argument is null and connectToService returns at once.
    connectToService(ClangLanguageServiceProvider.getProvider(project)?.ifStartedIndexer, lspConsoleView, appConsoleView)

    createToolbarWithActions(ClangdDumpIndexerState())
  }

  /**
   * indexOptsPanel is assigned in init, so it is set by the time this can be called.
   */
  fun selectIndexerOpts() {
    tabbedPane.selectedComponent = indexOptsState.indexOptsPanel
  }

  private fun createLspLog(project: Project): ConsoleView {
    val lspConsoleView = TextConsoleBuilderImpl(project).console
    Disposer.register(this, lspConsoleView)
    // The soft-wrap setting applies only when the console is a ConsoleViewImpl; otherwise the as?
    // cast yields null and nothing changes.
    val consoleEditor = (lspConsoleView as? ConsoleViewImpl)?.editor
    consoleEditor?.settings?.isUseSoftWraps = false

    // Highlights the LSP method name in each logged message
    val methodHighlightAttrs = EditorColorsManager.getInstance().globalScheme.getAttributes(EditorColors.SEARCH_RESULT_ATTRIBUTES)
    // The reluctant group stops at the first closing quote, so for {"method":
    // "textDocument/didOpen", ...} group 1 is textDocument/didOpen.
    val methodPattern = Pattern.compile("\"method\": \"(.*?)\"")
    lspConsoleView.addMessageFilter { line, entireLength ->
      val matcher = methodPattern.matcher(line)
      // entireLength counts the console text up to the end of this line, so this is the line's
      // start offset: with entireLength 500 and a 40-character line it is 460, and a group at
      // 12..30 highlights 472..490.
      val lineOffset = entireLength - line.length
      // Returns null when no method field is found, leaving the line unstyled; only the first
      // match on a line is highlighted.
      if (!matcher.find()) null else Filter.Result(lineOffset + matcher.start(1), lineOffset + matcher.end(1), null, methodHighlightAttrs)
    }

    return lspConsoleView
  }

  private fun createAppLog(project: Project): Pair<DialogPanel, ConsoleView> {
    val appConsoleView = TextConsoleBuilderImpl(project).console
    Disposer.register(this, appConsoleView)
    val consoleEditor = (appConsoleView as? ConsoleViewImpl)?.editor
    consoleEditor?.settings?.isUseSoftWraps = false

    val coresNumber = Runtime.getRuntime().availableProcessors()
    // Offers 0 through the core count inclusive, e.g. nine entries 0..8 on an 8-core machine.
    val indexingThreadsModel = DefaultComboBoxModel((0..coresNumber).toList().toTypedArray())
    // The stored value is selected before the listener is added, so this initial selection does
    // not reach ThreadsModelListener.
    indexingThreadsModel.selectedItem = ClangdSettings.getInstance(project).indexingThreadsNum
    indexingThreadsModel.addListDataListener(ThreadsModelListener(indexingThreadsModel, project, this, appConsoleView))

    // Choices run from 0 to 7000 in steps of 500, which include the 4000 default.
    val cacheSizes = intArrayOf(0, 500, 1000, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000, 5500, 6000, 6500, 7000)
    val modulesCacheModel = DefaultComboBoxModel(cacheSizes.toTypedArray())
    modulesCacheModel.selectedItem = ClangdSettings.getInstance(project).indexerModulesCacheMb
    // As with the threads model, the listener is attached only after the initial selection.
    modulesCacheModel.addListDataListener(CacheModelListener(modulesCacheModel, project, this, appConsoleView))

    val appPanel = panel(AppLogPanelBuilder(project, indexingThreadsModel, modulesCacheModel, this, appConsoleView))

    return Pair(appPanel, appConsoleView)
  }

  private fun createIndexViewer(project: Project): DialogPanel {
    // The same read-only text area is handed to both rows; resizableRow lets the second row take
    // the extra vertical space.
    val textArea = JBTextArea(DefaultStyledDocument())
    textArea.isEditable = false

    return panel {
      row(null, IndexViewerRowInit(this@ClangdIndexerPanel, project, textArea))
      row(null, IndexViewerTextAreaRow(textArea)).resizableRow()
    }
  }

  /**
   * Builds parameters from the current settings plus the service's modules path and sends them;
   * UpdateSettingsCallback gets the result future to complete. With no usable service the future
   * completes with false at once.
   */
  internal fun updateSettings(project: Project, console: ConsoleView): CompletableFuture<Boolean> {
    val result = CompletableFuture<Boolean>()
    if (!actWithService(project, console) { service ->
          val indexerParams = createIndexerParams(project, service.clangdModulesPath)
          service.notifySettingsChanged(indexerParams).whenComplete(UpdateSettingsCallback(console, result))
        }) {
      result.complete(false)
    }
    return result
  }

  /**
   * Takes a snapshot of seven settings at call time; the arguments are positional, so their order
   * must match the ClionIndexerParams constructor.
   */
  private fun createIndexerParams(project: Project, clangdModulesPath: String): ClionIndexerParams {
    val settings = ClangdSettings.getInstance(project)
    val skipBodies = settings.indexerSkipBodies
    val skipII = settings.indexerSkipImplicitInstantiations
    val modulesCacheMb = settings.indexerModulesCacheMb
    val indexingThreadsNum = settings.indexingThreadsNum
    val restrictUpdatingThreads = settings.indexerRestrictUpdatingThreads
    val showDebugMessages = settings.indexerShowDebugMessages
    val useModules = settings.indexerUseModules

    return ClionIndexerParams(clangdModulesPath, skipBodies, skipII, modulesCacheMb,
                              indexingThreadsNum, restrictUpdatingThreads, showDebugMessages, useModules)
  }

  /**
   * IndexerCommandExecution gets the future and is responsible for completing it once the service
   * has run the command.
   */
  internal fun runIndexerCommand(project: Project, console: ConsoleView, command: ClangIndexerCommand): CompletableFuture<Boolean> {
    val result = CompletableFuture<Boolean>()
    if (!actWithService(project, console, IndexerCommandExecution(command, console, result))) {
      result.complete(false)
    }
    return result
  }

  /**
   * Returns true only when block ran; what block starts asynchronously is not reflected in this
   * value. Each refusal prints its reason to the console.
   */
  private fun actWithService(project: Project, console: ConsoleView, block: (ClangdIndexerService) -> Unit): Boolean {
    val service = ClangLanguageServiceProvider.getProvider(project)?.ifStartedIndexer
    if (service == null) {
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
    if (service == null) return

    if (service is ClangdIndexerService) {
      // reduce throws on an empty list, so emptiness is checked first; ["a", "b"] becomes "a\nb",
      // and an empty joined text prints nothing.
      service.copyOfAppLog.takeIf { it.isNotEmpty() }?.reduce { a, b -> "$a\n$b" }?.takeIf { it.isNotEmpty() }?.let { text ->
        printConsole(appView, text)
      }

      // The listener may fire off the UI thread, so the update is posted there;
      // invokeLaterIfNeeded runs it at once when already on that thread.
      service.addPausedListener { paused ->
        val edt = EdtAction(this, paused)
        ModalityUiUtil.invokeLaterIfNeeded(ModalityState.defaultModalityState()) { edt() }
      }
    }
    // Subscribes on the service's own message bus, disconnected when this panel is disposed.
    service.messageBus.connect(this).subscribe(ClangServerListener.TOPIC, IndexerServerListener(lspView, appView))
  }
}

internal val DATE_FORMAT = SimpleDateFormat("HH.mm.ss.SSS")

/**
 * Matches runs of line breaks and other whitespace, so each run can be collapsed to one space.
 */
private val WHITESPACES = Regex("(\\n|\\r|\\s)+")

/**
 * isStateful chooses between the provider's stateful and stateless indexer; the result is null
 * when there is no provider or the chosen one has not started.
 */
internal fun getIfStartedIndexer(project: Project, isStateful: Boolean): ClangLanguageService? {
    return ClangLanguageServiceProvider.getProvider(project)?.let {
        if (isStateful) it.ifStartedIndexer else it.ifStartedStatelessIndexer
    }
}

/**
 * Prints the message and then a newline, posted to the UI thread unless already on it, so callers
 * may be on any thread.
 */
internal fun printConsole(console: ConsoleView, message: String) {
    ModalityUiUtil.invokeLaterIfNeeded(ModalityState.defaultModalityState()) {
        console.print(message, ConsoleViewContentType.NORMAL_OUTPUT)
        console.print("\n", ConsoleViewContentType.NORMAL_OUTPUT)
    }
}

internal fun String.toOneLine(): String {
    // Shortens to 320 characters first, with the ellipsis at the end, then collapses each
    // whitespace run into one space, so "a\n\n  b" becomes "a b".
    return StringUtil.shortenTextWithEllipsis(this, 320, 0).replace(WHITESPACES, " ")
}

/**
 * Opens an in-memory JSON file named caption and focuses it; does nothing once the project is
 * disposed.
 */
internal fun showJsonInEditor(project: Project, text: String, caption: String) {
    if (project.isDisposed) return
    val file = LightVirtualFile(caption, JsonLanguage.INSTANCE, text)
    FileEditorManager.getInstance(project).openFile(file, true)
}

/**
 * Reports the message as an error notification in the "Clang Execute Command" group.
 */
internal fun showNotification(project: Project, @Nls(capitalization = Nls.Capitalization.Sentence) message: String) {
    NotificationGroupManager.getInstance()
        .getNotificationGroup("Clang Execute Command")
        .createNotification(message, NotificationType.ERROR)
        .notify(project)
}

/**
 * Each checkbox is bound to a ClangdSettings property, but values are written only when Apply
 * calls dialogPanel.apply(). parentDisposable defaults to the project.
 */
internal fun createIndexOptionsPanel(project: Project, parentDisposable: Disposable = project): JComponent {
    var enableModulesCheck: JBCheckBox? = null
    // Declared before panel so that the Apply lambda can capture it; it is assigned before any
    // click can happen.
    var dialogPanel: DialogPanel? = null

    dialogPanel = panel {
        row {
            enableModulesCheck = checkBox(ClangdBundle.message("clangd.indexer.opt.modules"))
                .bindSelected({
                    ClangdSettings.getInstance(project).indexerUseModules
                }, {
                    ClangdSettings.getInstance(project).indexerUseModules = it
                })
                .comment(ClangdBundle.message("clangd.indexer.opt.modules.comment"))
                .component
        }
        row {
            checkBox(ClangdBundle.message("clangd.indexer.opt.dynamic.index"))
                .bindSelected({
                    // The binding is inverted: the "dynamic index" box is checked when
                    // indexerStaticOnly is false, and checking it stores false.
                    !ClangdSettings.getInstance(project).indexerStaticOnly
                }, {
                    ClangdSettings.getInstance(project).indexerStaticOnly = !it
                })
                .comment(ClangdBundle.message("clangd.indexer.opt.dynamic.index.comment"))
                .component
        }
        row {
            checkBox(ClangdBundle.message("clangd.indexer.opt.optimize.include.graph"))
                .bindSelected({
                    ClangdSettings.getInstance(project).indexerOptimizeIncludeGraph
                }, {
                    ClangdSettings.getInstance(project).indexerOptimizeIncludeGraph = it
                })
                .comment(ClangdBundle.message("clangd.indexer.opt.optimize.include.graph.comment"))
                .component
        }
        row {
            checkBox(ClangdBundle.message("clangd.indexer.opt.progress"))
                .bindSelected({
                    ClangdSettings.getInstance(project).indexerShowProgress
                }, {
                    ClangdSettings.getInstance(project).indexerShowProgress = it
                })
                .comment(ClangdBundle.message("clangd.indexer.opt.progress.comment"))
                .component
        }
        row {
            button(ClangdBundle.message("clangd.indexer.apply")) {
                // Pushes every checkbox's state through its setter; until then, edits exist only
                // in the UI.
                dialogPanel?.apply()
                // Posted with the non-modal state, so the restart suggestion runs after this click
                // handler returns and only while no modal dialog is open.
                ApplicationManager.getApplication().invokeLater({
                    RegistryBooleanOptionDescriptor.suggestRestart(null)
                }, ModalityState.nonModal())
            }
        }
    }

    // The connection ends with parentDisposable, e.g. the indexer panel that shows these options.
    val connection = project.messageBus.connect(parentDisposable)
    // Keeps the modules checkbox in step with changes made elsewhere. Setting the box only changes
    // the UI; the setting itself is written again only on Apply.
    connection.subscribe(ClangdSettingsListener.TOPIC, object : ClangdSettingsListener {
        override fun onIndexerUseModulesChanged(value: Boolean) {
            if (enableModulesCheck?.isSelected != value) {
                enableModulesCheck?.isSelected = value
            }
        }
    })


    return addScrollPaneIfNecessary(dialogPanel)
}

/**
 * Same checks as the panel's member version, except that isStateful selects which indexer is used.
 */
private fun actWithService(project: Project, console: ConsoleView, isStateful: Boolean, block: (ClangdIndexerService) -> Unit): Boolean {
    val service = getIfStartedIndexer(project, isStateful)
    if (service == null) {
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

/**
 * The future completes with false on an exception or a false result; a true or null result with no
 * exception counts as success. Each outcome is printed as "<command>: failed" or "<command>:
 * success".
 */
internal fun runIndexerCommand(project: Project, console: ConsoleView, isStateful: Boolean, command: ClangIndexerCommand): CompletableFuture<Boolean> {
    val result = CompletableFuture<Boolean>()
    val started = actWithService(project, console, isStateful) { service ->
        val future = service.executeCommand(command)
        future.whenComplete { res, ex ->
            if (ex != null || (res != null && !res)) {
                console.print("${command.command}: failed\n", ConsoleViewContentType.NORMAL_OUTPUT)
                result.complete(false)
            } else {
                console.print("${command.command}: success\n", ConsoleViewContentType.NORMAL_OUTPUT)
                result.complete(true)
            }
        }
    }
    // Without a usable service the future is completed with false immediately, so callers do not
    // wait.
    if (!started) {
        result.complete(false)
    }

    return result
}
