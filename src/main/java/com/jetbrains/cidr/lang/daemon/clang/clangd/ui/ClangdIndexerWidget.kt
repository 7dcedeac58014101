/*
 * Shows the state of the regular clangd indexer as a status-bar widget. The current indexer
 * service is held in one state flow, filled from the provider at construction and then by service
 * start and stop events. Each service that arrives gets an IndexerServerListener and a paused
 * listener, and these fold server events into an IndexerState flow. That flow is debounced, and
 * every value redraws the text, tooltip and icon and asks the status bar to refresh the widget. A
 * click opens a list popup whose pause or unpause entry depends on the indexer's current paused
 * flag.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.impl.status.TextPanel
import com.intellij.ui.ClickListener
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.cidr.lang.daemon.ClangdBundle
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProviderListener
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdIndexerService
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangdIndexingTaskId
import icons.CidrLangIcons
import java.awt.Component
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import org.jetbrains.annotations.NonNls
import kotlin.time.Duration.Companion.milliseconds

internal class ClangdIndexerWidget(val project: Project, val scope: CoroutineScope) :
  @Suppress("UnstableApiUsage") TextPanel.WithIconAndArrows(), CustomStatusBarWidget {


  /**
   * Turns server events into IndexerState transitions computed from the widget's current state.
   * Failure, shutdown, cancel and finish all clear the task with nextTask(null), a start sets the
   * task, and progress changes only the percentage.
   */
  class IndexerServerListener(private val widget: ClangdIndexerWidget) : ClangServerListener {
    override fun onServerFailure() {
      widget.indexerStateFlow.tryEmit(widget.state().nextTask(null))
        .trace(LOG) { "emit nextTask(null) = $it, event onServerFailure" }
    }

    override fun onServerShutDown() {
      widget.indexerStateFlow.tryEmit(widget.state().nextTask(null))
        .trace(LOG) { "emit nextTask(null) = $it, event onServerShutDown" }
    }

    override fun onIndexingCanceled() {
      widget.indexerStateFlow.tryEmit(widget.state().nextTask(null))
        .trace(LOG) { "emit nextTask(null) = $it, event onIndexingCanceled" }
    }

    override fun onIndexingStarted(taskId: ClangdIndexingTaskId) {
      widget.indexerStateFlow.tryEmit(widget.state().nextTask(taskId)).trace(LOG) { "emit nextTask($taskId) = $it, event onIndexingStarted" }
    }

    /**
     * The message text is not used; only the percentage reaches the state.
     */
    override fun onIndexingProgress(percentage: Int, message: @NonNls String) {
      widget.indexerStateFlow.tryEmit(widget.state().nextPercent(percentage))
        .trace(LOG) { "emit nextTask($percentage) = $it, event onIndexingProgress" }
    }

    override fun onIndexingFinished(deletedSymbolsPaths: List<String>, symbolsDirPath: String) {
      widget.indexerStateFlow.tryEmit(widget.state().nextTask(null))
        .trace(LOG) { "emit nextTask(null) = $it, event onIndexingFinished" }
    }
  }


  /**
   * Holds the running regular indexer service, or null when there is none. The collector below
   * re-subscribes whenever this changes, and the tooltip and click handler read its latest value.
   */
  private val indexerServiceFlow = MutableStateFlow<ClangdIndexerService?>(null)
  /**
   * The initial state has no task, 0 percent, the ready icon and is not paused.
   */
  internal val indexerStateFlow = MutableStateFlow(IndexerState(null, 0.0, CidrLangIcons.ClangdIndexerReady, false))


  init {
    // Picks up an indexer that was already started before the widget existed; the safe cast gives
    // null if it is not a ClangdIndexerService.
    ClangLanguageServiceProvider.getProvider(project)
      ?.let { indexerServiceFlow.tryEmit(it.ifStartedIndexer as? ClangdIndexerService) }

    project.messageBus.connect()
      .subscribe(ClangLanguageServiceProviderListener.TOPIC,
                 object : ClangLanguageServiceProviderListener {
                   override fun onServiceStarted(service: ClangLanguageService) {
                     // Only services whose context marks them as the regular indexer affect the
                     // widget; every other service is ignored.
                     if (service.context.isRegularIndexer) {
                       indexerServiceFlow.tryEmit(service as ClangdIndexerService)
                     }
                   }

                   override fun onServiceStopped(service: ClangLanguageService) {
                     if (service.context.isRegularIndexer) {
                       indexerServiceFlow.tryEmit(null)
                     }
                   }
                 })

    // collectLatest cancels the block for the previous service when a new one arrives. The
    // subscription itself is bound to that service's associatedDisposable, so it ends when the
    // service is disposed.
    scope.launch {
      indexerServiceFlow.collectLatest { indexerService ->
        indexerService?.messageBus?.connect(indexerService.associatedDisposable)?.run {
          subscribe(ClangServerListener.TOPIC, IndexerServerListener(this@ClangdIndexerWidget))
          // The nullable paused value is asserted non-null before it is folded into the state.
          indexerService.addPausedListener { paused ->
            indexerStateFlow.tryEmit(state().nextPaused(paused!!))
              .trace(LOG) { "emit nextPaused($paused) = $it, event onPaused" }
          }
        }
      }
    }

    // The state collector is launched only if the project has a status bar at construction time,
    // so without one the widget never redraws.
    val statusBar = WindowManager.getInstance().getStatusBar(project)
    if (statusBar != null) {
      scope.launch {
        // Events that come less than 10 ms apart collapse to the last one. For example, progress
        // of 40, 41 and 42 arriving within 5 ms renders only 42.
        @OptIn(FlowPreview::class)
        indexerStateFlow.debounce(10.milliseconds)
          .collectLatest { indexerState ->
            LOG.takeIf { it.isTraceEnabled }?.run {
              trace(
                "New indexer state: task=${indexerState.task}, percent=${indexerState.percentage}, icon=${
                  when (indexerState.icon) {
                    CidrLangIcons.ClangdIndexerReady -> "ready"
                    CidrLangIcons.ClangdIndexerInProgress -> "in_progress"
                    CidrLangIcons.ClangdIndexerOff -> "off"
                    else -> "unknown"
                  }
                }, paused=${indexerState.paused}")
            }
            update(statusBar, indexerState)
          }
      }
    }

    object : ClickListener() {
      override fun onClick(event: MouseEvent, clickCount: Int): Boolean {
        val indexer = indexerServiceFlow.value
        val actions = ArrayList<PopupAction>()

        actions.add(PopupAction.clear_caches_and_rebuild)
        // With no indexer, isPaused == true is false, so pause is offered.
        actions.add(if (indexer?.isPaused == true) PopupAction.unpause else PopupAction.pause)
        actions.add(PopupAction.settings)

        val popup = JBPopupFactory.getInstance()
          .createListPopup(IndexerListPopupStep(project, scope, indexer, indexerStateFlow, actions))

        val component = event.source as Component
        // Shifting y by minus the popup height puts the popup's bottom edge at the widget's top.
        // For example, a height of 120 gives the point (0, -120).
        popup.show(RelativePoint(component, Point(0, -popup.content.preferredSize.height)))

        return true
      }
    }.installOn(this, true)
  }

  override fun ID(): String = ClangdIndexerWidgetFactory.ID

  override fun getComponent(): JComponent = this

  /**
   * The label text is fixed, the tooltip is rebuilt from the live service and state, and a paused
   * state replaces the icon with the off icon.
   */
  internal fun update(statusBar: StatusBar, state: IndexerState) {
    text = ClangdBundle.message("clangd.indexer.widget.name")
    toolTipText = createToolTipText()
    setIcon(if (state.paused) CidrLangIcons.ClangdIndexerOff else state.icon)
    statusBar.updateWidget(ClangdIndexerWidgetFactory.ID)
  }

  /**
   * Builds a memory line and then a status line; without a service, only the off message is shown.
   */
  @NlsSafe
  fun createToolTipText() = HtmlBuilder()
    .also { html ->
      val indexerService = indexerServiceFlow.value
      if (indexerService != null) {
        // memory values are shown in megabytes
        indexerService.memoryUsageWatchDog.also { watchDog ->
          html.append(ClangdBundle.message("clangd.indexer.memory.usage.tooltip.message",
                                           watchDog.currentMemory / 1048576,
                                           watchDog.maxMemory / 1048576,
                                           watchDog.usedMaxMemory / 1048576))
        }

        html.br()

        val widgetState = state()
        // The Double percentage is truncated, so 42.9 is shown as 42.
        val percent = widgetState.percentage.toInt()

        // A running task shows its progress; with no task, the tooltip reports paused or ready,
        // depending on the service's current flag.
        widgetState.task?.run {
          when (this) {
            ClangdIndexingTaskId.preprocessing -> html.append(ClangdBundle.message("clangd.indexer.progress.preprocessing.message",
                                                                                   percent))
            ClangdIndexingTaskId.indexing -> html.append(ClangdBundle.message("clangd.indexer.progress.indexing.message", percent))
          }
        } ?: html.append(ClangdBundle.message(if (indexerServiceFlow.value?.isPaused == true) "clangd.indexer.paused.message"
                                              else "clangd.indexer.ready.message"))
      }
      else html.append(ClangdBundle.message("clangd.indexer.off.message"))
    }
    .toString()

  /**
   * A snapshot of the state; the listeners read it and then emit the next state derived from it.
   */
  internal fun state() = indexerStateFlow.value
}
