/*
 * Builds a four-tab panel for the clangd indexer: an LSP message log, an app log with indexer
 * control buttons and option toggles, a symbol/reference query viewer and an index options form.
 * Control handlers send ClangIndexerCommand values through runIndexerCommand. When isStateful is
 * true, the checkbox handlers also write the new value into ClangdSettings, and they roll back
 * both the setting and the checkbox when the command's future completes with false. The panel
 * attaches to the indexer service in two ways: at construction if the service is already running,
 * and later through service-start events. It is the Disposer parent for its consoles and
 * message-bus connections.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.toolwindow

import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.TextConsoleBuilderImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import com.intellij.ui.TabbedPaneImpl
import com.intellij.ui.components.JBTabbedPane
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected
import com.intellij.util.ModalityUiUtil
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProviderListener
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangIndexerCommand
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdIndexerService
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettingsListener
import com.jetbrains.cidr.util.waitCancelAndWriteActionAware

import java.util.regex.Pattern

import javax.swing.DefaultComboBoxModel
import javax.swing.text.DefaultStyledDocument

/**
 * isStateful decides whether option toggles are persisted to ClangdSettings; it is also forwarded
 * to every runIndexerCommand call, the custom command dialog and the dump action.
 */
class ClangdIndexerPanel(project: Project, val isStateful: Boolean) : ClangdPanelBase() {
  private val indexViewerState = IndexViewerState()
  private val indexAppState = IndexAppState()
  private val indexOptsState = IndexOptsState()

  private val tabbedPane = TabbedPaneImpl(JBTabbedPane.TOP)

  init {
    // Seeds the app state with the persisted modules cache size so it is available before any UI
    // is built.
    indexAppState.indexerModulesCacheMb = ClangdSettings.getInstance(project).indexerModulesCacheMb

    add(tabbedPane)

    val lspConsoleView = createLspLog(project)
    tabbedPane.add("LSP Log", lspConsoleView.component)

    val (appPanel, appConsoleView) = createAppLog(project)
    tabbedPane.add("App Log", appPanel)
    indexAppState.appPanel = appPanel
    indexAppState.appConsoleView = appConsoleView

    indexViewerState.indexViewer = createIndexViewer(project)
    tabbedPane.add("Index Viewer", indexViewerState.indexViewer)

    indexOptsState.indexOptsPanel = createIndexOptionsPanel(project, this)
    tabbedPane.add("Index Opts", indexOptsState.indexOptsPanel)

    // connect(this) ends the subscription when the panel is disposed; services whose descriptor is
    // not "indexer" are ignored.
    project.messageBus.connect(this).subscribe(
      ClangLanguageServiceProviderListener.TOPIC,
      object : ClangLanguageServiceProviderListener {
        override fun onServiceStarted(service: ClangLanguageService) {
          if (service.descriptor == "indexer") {
            connectToService(service, lspConsoleView, appConsoleView)
          }
        }
      },
    )

    project.messageBus.connect(this).subscribe(
      ClangdSettingsListener.TOPIC,
      ClangdSettingsChangeListener(project, appConsoleView, this),
    )

    // Covers an indexer that started before this panel existed; connectToService returns
    // immediately when nothing has started yet.
    connectToService(getIfStartedIndexer(project), lspConsoleView, appConsoleView)

    val actions = arrayOf<AnAction>(ClangdDumpIndexerState(isStateful))
    createToolbarWithActions(actions)
  }

  fun selectIndexerOpts() {
    // Switches the visible tab to the options panel created in init.
    tabbedPane.selectedComponent = indexOptsState.indexOptsPanel
  }

  private fun createLspLog(project: Project): ConsoleView {
    val lspConsoleView = TextConsoleBuilderImpl(project).console
    Disposer.register(this, lspConsoleView)
    ((lspConsoleView as? ConsoleViewImpl)?.editor?.settings)?.isUseSoftWraps = false
    val methodHighlightAttrs = EditorColorsManager.getInstance().globalScheme.getAttributes(EditorColors.SEARCH_RESULT_ATTRIBUTES)
    // The lazy group captures only the method name inside the first "method" key on a line.
    val methodPattern = Pattern.compile("\"method\": \"(.*?)\"")
    // Highlights the LSP method name in each logged message
    lspConsoleView.addMessageFilter { line, length ->
      val matcher = methodPattern.matcher(line)
      // The filter receives `length` as the document offset of the end of the current line, so
      // subtracting the line length gives the line's start. For example, with length 120 and a
      // 30-character line, the line starts at 90, and a group at 10..15 is highlighted at
      // 100..105.
      val lineStartOffset = length - line.length
      if (matcher.find()) {
        val groupStart = lineStartOffset + matcher.start(1)
        val groupEnd = lineStartOffset + matcher.end(1)
        // A null hyperlink makes the result a pure highlight. Only the first match per line is
        // highlighted because find() is called once.
        Filter.Result(groupStart, groupEnd, null, methodHighlightAttrs)
      } else {
        null
      }
    }
    return lspConsoleView
  }

  private fun createAppLog(project: Project): Pair<DialogPanel, ConsoleView> {
    val appConsoleView = TextConsoleBuilderImpl(project).console
    Disposer.register(this, appConsoleView)
    ((appConsoleView as? ConsoleViewImpl)?.editor?.settings)?.isUseSoftWraps = false

    val coresNumber = Runtime.getRuntime().availableProcessors()
    // The choices run from 0 to the core count inclusive, so 8 cores give the nine entries 0
    // through 8.
    val indexingThreadsModel = DefaultComboBoxModel((0..coresNumber).toList().toTypedArray())
    indexingThreadsModel.selectedItem = ClangdSettings.getInstance(project).indexingThreadsNum
    indexingThreadsModel.addListDataListener(IndexingThreadsChangeListener(indexingThreadsModel, this, project, appConsoleView))

    // The values step by 500 from 0 to 7000; the combo built from them is disabled at creation.
    val modulesCacheSizes = intArrayOf(0, 500, 1000, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000, 5500, 6000, 6500, 7000)
    val modulesCacheModel = DefaultComboBoxModel(modulesCacheSizes.toTypedArray())
    modulesCacheModel.selectedItem = ClangdSettings.getInstance(project).indexerModulesCacheMb
    modulesCacheModel.addListDataListener(ModulesCacheChangeListener())


    val appPanel = panel {
      row {
        button("Clear Caches") {
          // apply() commits the panel's bound components before each command is sent; every button
          // and checkbox handler here repeats this step first.
          indexAppState.appPanel?.apply()
          runIndexerCommand(project, appConsoleView, isStateful, ClangIndexerCommand.CLEAR_CACHES)
        }.gap(RightGap.SMALL)
        button("Rebuild") {
          indexAppState.appPanel?.apply()
          runIndexerCommand(project, appConsoleView, isStateful, ClangIndexerCommand.REBUILD)
        }.gap(RightGap.SMALL)
        button("Reindex") {
          indexAppState.appPanel?.apply()
          runIndexerCommand(project, appConsoleView, isStateful, ClangIndexerCommand.REINDEX)
        }.gap(RightGap.SMALL)
        button("Cancel") {
          indexAppState.appPanel?.apply()
          runIndexerCommand(project, appConsoleView, isStateful, ClangIndexerCommand.CANCEL_ALL())
        }.gap(RightGap.SMALL)

        indexAppState.pauseButton = button("Pause") {
          indexAppState.appPanel?.apply()
          val service = getIfStartedIndexer(project)

          // Only a ClangdIndexerService reports a paused state, so for any other or missing
          // service the click sends PAUSE; the button label itself is updated by the paused
          // listener registered in connectToService.
          val isUnpause = if (service is ClangdIndexerService) service.isPaused else false
          runIndexerCommand(project, appConsoleView, isStateful, if (isUnpause) ClangIndexerCommand.RESUME else ClangIndexerCommand.PAUSE)
        }.gap(RightGap.SMALL).component

        button("Custom") {
          ClangIndexerCustomCommandDialog(project, indexAppState, isStateful).show()
        }

        checkBox("Skip function bodies")
          .selected(ClangdSettings.getInstance(project).indexerSkipBodies).gap(RightGap.SMALL)
          .onChanged { cb ->
            indexAppState.appPanel?.apply()
            // The setting is written before the command is sent; if the future yields false, the
            // setting and the checkbox are both restored to the previous value. The three
            // checkboxes below follow the same sequence.
            val newSkipBodies = cb.model.isSelected
            if (isStateful) {
              ClangdSettings.getInstance(project).indexerSkipBodies = newSkipBodies
            }
            val future = runIndexerCommand(project, appConsoleView, isStateful, ClangIndexerCommand.SET_SKIP_BODIES(newSkipBodies))
            future.thenAccept {
              if (!it) {
                if (isStateful) {
                  ClangdSettings.getInstance(project).indexerSkipBodies = !newSkipBodies
                }
                cb.model.isSelected = !newSkipBodies
              }
            }
          }

        checkBox("Skip implicit instantiations")
          .selected(ClangdSettings.getInstance(project).indexerSkipImplicitInstantiations).gap(RightGap.SMALL)
          .onChanged { cb ->
            indexAppState.appPanel?.apply()
            val newSkipII = cb.model.isSelected
            if (isStateful) {
              ClangdSettings.getInstance(project).indexerSkipImplicitInstantiations = newSkipII
            }
            val future = runIndexerCommand(project, appConsoleView, isStateful, ClangIndexerCommand.SET_SKIP_IMPLICIT_INSTANTIATIONS(newSkipII))
            future.thenAccept {
              if (!it) {
                if (isStateful) {
                  ClangdSettings.getInstance(project).indexerSkipImplicitInstantiations = !newSkipII
                }
                cb.model.isSelected = !newSkipII
              }
            }
          }

        checkBox("Deprioritize update")
          .selected(ClangdSettings.getInstance(project).indexerRestrictUpdatingThreads).gap(RightGap.SMALL)
          .onChanged { cb ->
            indexAppState.appPanel?.apply()
            val newRUT = cb.model.isSelected
            if (isStateful) {
              ClangdSettings.getInstance(project).indexerRestrictUpdatingThreads = newRUT
            }
            val future = runIndexerCommand(project, appConsoleView, isStateful, ClangIndexerCommand.SET_RESTRICT_UPDATING_THREADS(newRUT))
            future.thenAccept {
              if (!it) {
                if (isStateful) {
                  ClangdSettings.getInstance(project).indexerRestrictUpdatingThreads = !newRUT
                }
                cb.model.isSelected = !newRUT
              }
            }
          }

        checkBox("Show debug messages")
          .selected(ClangdSettings.getInstance(project).indexerShowDebugMessages)
          .onChanged { cb ->
            indexAppState.appPanel?.apply()
            val newShowDebugMessages = cb.model.isSelected
            if (isStateful) {
              ClangdSettings.getInstance(project).indexerShowDebugMessages = newShowDebugMessages
            }
            val future = runIndexerCommand(project, appConsoleView, isStateful, ClangIndexerCommand.SET_VERBOSE_LOG(newShowDebugMessages))
            future.thenAccept {
              if (!it) {
                if (isStateful) {
                  ClangdSettings.getInstance(project).indexerShowDebugMessages = !newShowDebugMessages
                }
                cb.model.isSelected = !newShowDebugMessages
              }
            }
          }

        // The bound getter casts the selection to Int, so the model must hold only Int items,
        // which the range above guarantees.
        comboBox(indexingThreadsModel)
          .bindItem({ indexingThreadsModel.selectedItem as Int }, { indexingThreadsModel.selectedItem = it })
          .label("Indexing threads:")

        comboBox(modulesCacheModel)
          .bindItem({ modulesCacheModel.selectedItem as Int }, { modulesCacheModel.selectedItem = it })
          .label("Modules cache:")
          .enabled(false)
      }
      row {
        // Align.FILL plus resizableRow lets the console take all space left below the control row.
        this.cell(appConsoleView.component).align(Align.FILL)
      }.resizableRow()
    }
    return Pair(appPanel, appConsoleView)
  }

  private fun createIndexViewer(project: Project): DialogPanel {
    val textArea = JBTextArea(DefaultStyledDocument())
    textArea.isEditable = false
    return panel {
      row {
        // bindText copies the field into indexViewerState.query only when apply() runs, which
        // runQuery does before reading the query.
        textField().align(AlignX.FILL).resizableColumn().focused().bindText(indexViewerState::query)
        checkBox("Only CLion Index").bindSelected(indexViewerState::onlyCLionIndex)
        // Both buttons build the same runQuery pipeline and differ only in the service call and
        // the label passed alongside its future.
        button("QueryS") { runQuery(textArea, project) { service -> waitCancelAndWriteActionAware(service.getSymbols(indexViewerState.query, indexViewerState.onlyCLionIndex), "workspace/symbols") } }.gap(RightGap.SMALL)
        button("QueryR") { runQuery(textArea, project) { service -> waitCancelAndWriteActionAware(service.getReferences(indexViewerState.query, indexViewerState.onlyCLionIndex), "clionReferences") } }
      }
      row {
        this.scrollCell(textArea).align(Align.FILL)
      }.resizableRow()
    }
  }

  @Volatile
  private var queryRunning = false

  private fun <T> runQuery(textArea: JBTextArea, project: Project, query: (ClangLanguageService) -> List<T>) {
    // A second click while a query runs only replaces the text area content and does not queue
    // another query.
    if (queryRunning) {
      textArea.text = "Query is already in progress..."
      return
    }
    indexViewerState.indexViewer?.apply()

    // This uses the general provider lookup rather than the indexer-specific getIfStartedIndexer
    // used elsewhere in the panel.
    val service = ClangLanguageServiceProvider.getIfStarted(project)
    if (service == null) {
      textArea.text = "Service is not started yet!"
      return
    }

    // The flag is raised only after both early returns, so a missing service never leaves it stuck
    // at true.
    queryRunning = true
    // The query runs as a non-blocking read action on the app executor, and its result is rendered
    // back on the UI thread.
    ReadAction.nonBlocking { query(service) }
      .finishOnUiThread(ModalityState.defaultModalityState()) {
        queryRunning = false
        // Both a null and an empty result show the same message.
        if (it.isNullOrEmpty()) {
          textArea.text = "Empty result"
          return@finishOnUiThread
        }

        val sb = StringBuilder()
        // Results are numbered from 1, so two results render as "1. a" and "2. b", each on its own
        // line.
        for ((index, value) in it.withIndex()) {
          sb.append("${index + 1}. $value\n")
        }
        textArea.text = sb.toString()
      }.submit(AppExecutorUtil.getAppExecutorService())
  }

  private fun connectToService(service: ClangLanguageService?, lspView: ConsoleView, appView: ConsoleView) {
    if (service == null) {
      return
    }
    if (service is ClangdIndexerService) {
      // Replays app log lines buffered before this panel connected so the console is not missing
      // early output.
      val copyOfAppLog = service.copyOfAppLog
      // reduce throws on an empty list, so the emptiness check must come first.
      if (copyOfAppLog.isNotEmpty()) {
        val s: String = copyOfAppLog.reduce { p1, p2 -> p1 + "\n" + p2 }
        if (!s.isEmpty()) {
          printConsole(appView, s)
        }
      }
      // The callback may arrive off the UI thread, so the label change is routed through
      // invokeLaterIfNeeded.
      service.addPausedListener { paused ->
        ModalityUiUtil.invokeLaterIfNeeded(ModalityState.defaultModalityState()) {
          indexAppState.pauseButton?.text = if (paused) "Unpause" else "Pause"
        }
      }
    }
    // Server events from this specific service are forwarded to both consoles, and the
    // subscription ends when the panel is disposed.
    service.messageBus.connect(this).subscribe(
      ClangServerListener.TOPIC,
      ClangServerEventListener(service, this, lspView, appView),
    )
  }

  /**
   * Binds this panel's isStateful flag so that callers pass only the project.
   */
  private fun getIfStartedIndexer(project: Project): ClangLanguageService? {
    return getIfStartedIndexer(project, isStateful)
  }
}
