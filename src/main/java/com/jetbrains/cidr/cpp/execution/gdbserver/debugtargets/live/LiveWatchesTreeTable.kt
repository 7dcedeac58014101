/*
 * Shows a tree table that keeps re-evaluating a list of debugger expressions during a live debug
 * session and paints their current values. The hidden root node holds one child per watched
 * expression. The expressions and their formats are loaded from LiveWatchesService when the table
 * is built, and storeState writes them back after every add or edit. A fixed-delay job on the
 * shared JobScheduler calls updateValues, which gets an evaluator from the debug process and
 * passes it each child. The current job is kept in schedule, so pausing, restarting and dispose
 * can swap it out and cancel it.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets.live

import com.intellij.concurrency.JobScheduler
import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.components.service
import com.intellij.openapi.ui.addKeyboardAction
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Key
import com.intellij.ui.JBColor
import com.intellij.ui.SearchTextField
import com.intellij.ui.TableCellState
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.treeStructure.treetable.ListTreeTableModelOnColumns
import com.intellij.ui.treeStructure.treetable.TreeTable
import com.intellij.util.ui.JBEmptyBorder
import com.intellij.xdebugger.impl.ui.XDebuggerUIConstants
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import java.awt.Component
import java.awt.Font
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.util.concurrent.CancellationException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JComponent
import javax.swing.JTable
import javax.swing.KeyStroke
import javax.swing.table.DefaultTableCellRenderer

/**
 * The model root is a placeholder with a blank expression and a no-op callback; it is never shown
 * and only serves as the parent of the watched expressions.
 */
class LiveWatchesTreeTable(private val liveWatchesSession: LiveWatchesDebugSession) :
  TreeTable(
    ListTreeTableModelOnColumns(
      LiveWatchesVariable("", LiveWatchesFormat.DEFAULT) {},
      LIVE_WATCHES_COLUMNS,
    )
  ), Disposable {

  internal val project = liveWatchesSession.project

  // Holds the running refresh job, or null while paused; getAndSet lets whoever swaps the job out
  // cancel the old one.
  internal val schedule: AtomicReference<ScheduledFuture<*>?> = AtomicReference(null)

  companion object {
    const val LIVE_WATCHES_CONTENT_ID: String = "liveWatches"
    internal val LIVE_WATCHES_TREE_TABLE_KEY: Key<LiveWatchesTreeTable> = Key.create("liveWatchesTreeTable")

    // Returns null when there is no layout, no content with LIVE_WATCHES_CONTENT_ID, or no table
    // stored under the key.
    fun findLiveWatchesTreeTable(runnerLayoutUi: RunnerLayoutUi?): LiveWatchesTreeTable? {
      runnerLayoutUi ?: return null
      return runnerLayoutUi.findContent(LIVE_WATCHES_CONTENT_ID)?.getUserData(LIVE_WATCHES_TREE_TABLE_KEY)
    }
  }

  // Throwing from the periodic task stops its further executions
  private val scheduledUpdate = Runnable {
    // Checked on every tick, so the job ends itself once the session stops, even if
    // stopStartRefreshing(false) is never called.
    if (liveWatchesSession.isStopped) throw CancellationException()
    updateValues()
  }

  // Read from and written through to LiveWatchesService; the setter does not reschedule, so a new
  // interval takes effect only at the next stopStartRefreshing(true).
  internal var refreshIntervalMSec = project.service<LiveWatchesService>().samplingTimeMs
    set(value) {
      field = value
      project.service<LiveWatchesService>().samplingTimeMs = value
    }


  override fun getTableModel(): ListTreeTableModelOnColumns {
    return super.getTableModel() as ListTreeTableModelOnColumns
  }

  // The cast holds because the model is constructed with a LiveWatchesVariable root.
  private val root: LiveWatchesVariable get() {
    return tableModel.root as LiveWatchesVariable
  }

  override fun dispose() {
    // Cancels with interruption and clears the reference, so a later stop call finds nothing left
    // to cancel.
    schedule.getAndSet(null)?.cancel(true)
  }

  private val columnsGroup: ActionGroup

  init {
    setRootVisible(false)

    setDefaultRenderer(Any::class.java, ValueTableCellRenderer())

    // Stored expressions become children in their saved order; each child's callback repaints the
    // whole table.
    project.service<LiveWatchesService>().expressions.forEach {
      root.add(LiveWatchesVariable(it.expression, it.format) {
        repaint()
      })
    }

    // Tells the tree that the root's children changed, since they were added to the node directly
    // rather than through the model.
    tableModel.nodeStructureChanged(root)

    addMouseListener(VariableMouseClick(this))

    columnsGroup = LiveWatchesTableColumnsSupport.createColumnsActionGroup(this)
    LiveWatchesTableColumnsSupport.install(this)

    refreshIntervalMSec = project.service<LiveWatchesService>().samplingTimeMs
    // Starts refreshing at once with an initial delay of 0.
    stopStartRefreshing(true)
  }

  // Renders every cell as text from its column's LiveWatchesColumnInfo, in a monospaced font and
  // coloured by the variable's state.
  internal inner class ValueTableCellRenderer : DefaultTableCellRenderer() {
    private val myCellState = TableCellState()

    override fun getTableCellRendererComponent(
      table: JTable,
      value: Any,
      isSelected: Boolean,
      hasFocus: Boolean,
      row: Int,
      column: Int,
    ): Component {

      myCellState.collectState(table, isSelected, hasFocus, row, column)

      val variable = value as LiveWatchesVariable
      // Maps the view column to its model index, so reordered or hidden columns still get the
      // right column info.
      val columnModelIndex = columnModel.getColumn(column).modelIndex
      val columnInfo = tableModel.columns[columnModelIndex] as? LiveWatchesColumnInfo
      // Columns that are not LiveWatchesColumnInfo, or that return null text, show the "no data"
      // message.
      val text = columnInfo?.getText(variable) ?: CLionExecutionBundle.message("cell.no.data")

      val rendererComponent = super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column) as JComponent

      myCellState.updateRenderer(rendererComponent)

      rendererComponent.font = valueFont

      // The foreground is set after the superclass call, so it also replaces the selection colour;
      // states other than ERROR and CHANGED get the default foreground.
      rendererComponent.foreground = when (variable.state.get()) {
        ValueState.ERROR -> XDebuggerUIConstants.ERROR_MESSAGE_ATTRIBUTES.fgColor
        ValueState.CHANGED -> XDebuggerUIConstants.CHANGED_VALUE_ATTRIBUTES.fgColor
        else -> JBColor.foreground()
      }

      return rendererComponent
    }
  }

  // The size is taken from the table's font at construction.
  private val valueFont: Font = Font("JetBrains Mono", Font.PLAIN, font.size)

  // Offers presets of 2000, 1000 and 500 ms plus a custom period; the true argument makes it a
  // popup group.
  internal val frequencyGroup: DefaultActionGroup = DefaultActionGroup(CLionExecutionBundle.messagePointer("livewatches.actiongroup.sampling.period.text"), true).apply {
    templatePresentation.icon = AllIcons.General.History
    addAll(
      Separator(CLionExecutionBundle.message("separator.refresh.period")),
      RefreshFrequencyAction(this@LiveWatchesTreeTable, 2000, "livewatches.period.2sec"),
      RefreshFrequencyAction(this@LiveWatchesTreeTable, 1000, "livewatches.period.1sec"),
      RefreshFrequencyAction(this@LiveWatchesTreeTable, 500, "livewatches.period.500msec"),
      CustomRefreshFrequencyAction(this@LiveWatchesTreeTable),
    )
  }

  val toolbarActions: ActionGroup = DefaultActionGroup(
    AddAction(this@LiveWatchesTreeTable),
    RemoveAction(this@LiveWatchesTreeTable),
    PauseAction(this@LiveWatchesTreeTable),
    RefreshAction(this@LiveWatchesTreeTable),
    columnsGroup,
    frequencyGroup,
  )

  // If the stack has no top frame or the frame has no evaluator, nothing is evaluated. Each child
  // is passed as its own result callback, and the loop runs over a copy of the current children.
  fun updateValues() {
    liveWatchesSession.debugProcess
      .newExecutionStack(fakeThread, fakeFrame, true, null, null).topFrame
      ?.evaluator
      ?.let { evaluator ->

        root.children().toList()
          .filterIsInstance<LiveWatchesVariable>()
          .forEach {
            evaluator.evaluate(it.expression, it, null)
          }
      }
  }

  internal fun createEditVariablePopup(oldVariable: LiveWatchesVariable?): JBPopup {
    // Declared lateinit because doChangeExpression refers to it before the popup is built; it is
    // assigned before either key action can fire.
    lateinit var popup: JBPopup

    val searchTextField = SearchTextField("clion.live.variables")

    fun doChangeExpression() {
      // The popup closes first, so pressing Enter on a blank field simply dismisses it.
      popup.closeOk(null)
      val expression = searchTextField.text.trim()
      if (expression.isEmpty()) {
        return
      }
      if (oldVariable == null) {
        addLiveExpression(expression)
      }
      else {
        // Editing keeps the same node and format and changes only the expression; the whole list
        // is then saved.
        oldVariable.expression = expression
        storeState()
      }

      updateValues()
    }

    searchTextField.textEditor.addKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)) {
      doChangeExpression()
    }

    searchTextField.textEditor.addKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK)) {
      doChangeExpression()
    }

    searchTextField.textEditor.emptyText.text = CLionExecutionBundle.message("livewatches.new.expression")

    val panel = panel {
      row {
        cell(searchTextField)
          .align(AlignX.FILL)
      }
    }

    panel.border = JBEmptyBorder(0, 15, 15, 15)

    with(JBPopupFactory.getInstance().createComponentPopupBuilder(panel, searchTextField)) {
      setFocusable(true)
      setRequestFocus(true)
      setResizable(true)
      setMovable(true)
      setCancelKeyEnabled(true)
      setCancelOnClickOutside(true)
      setCancelOnOtherWindowOpen(true)
      setProject(project)

      // The field and the tree count as the popup's own focus, so moving between them does not
      // cancel it.
      setFocusOwners(arrayOf<Component>(searchTextField, tree))

      if (oldVariable == null) {
        setTitle(CLionExecutionBundle.message("livewatches.popup.title.add"))
      }
      else {
        // For an edit, the field is prefilled with the current expression.
        searchTextField.text = oldVariable.expression
        setTitle(CLionExecutionBundle.message("livewatches.popup.title.edit"))
      }
    }.run {
      popup = createPopup()
    }

    return popup
  }

  // Null or blank input is ignored. Otherwise the trimmed expression is appended as the last child
  // with the default format and saved; it is not evaluated here.
  fun addLiveExpression(expression: String?) {
    if (expression.isNullOrBlank()) return
    root.add(LiveWatchesVariable(expression.trim(), LiveWatchesFormat.DEFAULT) { repaint() })
    tableModel.nodeStructureChanged(root)
    storeState()
  }

  // Replaces the service's stored list with the current children, in display order.
  fun storeState() {
    project.service<LiveWatchesService>().expressions = root.children().toList()
      .filterIsInstance<LiveWatchesVariable>()
      .map {
        LiveWatchesService.LiveExpression(it.expression, it.format)
      }
      .toList()
  }

  // Swaps in the new job, or null, and cancels the previous one without interrupting it, so
  // calling with true while running restarts the schedule. Example: with refreshIntervalMSec at
  // 500, the old 1000 ms job is cancelled, the next evaluation runs immediately, and later ones
  // start 500 ms after each run ends.
  fun stopStartRefreshing(start: Boolean) {
    schedule.getAndSet(when (start) {
                         true -> JobScheduler.getScheduler().scheduleWithFixedDelay(scheduledUpdate, 0, refreshIntervalMSec.toLong(), TimeUnit.MILLISECONDS)
                         false -> null
                       })?.cancel(false)
  }
}
