/*
 * Builds the C/C++ toolchain settings editor: a list of toolchain editors on the left of a
 * splitter, with the selected editor shown on the right. Each inner ToolchainPanel holds the form
 * fields for one toolchain. Its reset copies a CPPToolchains.Toolchain into those fields and its
 * apply copies them back out, while the outer isModified, apply and reset walk the list model in
 * order against the stored toolchain list. Every list-model event is broadcast on
 * CPPToolchainsConfigurable.TOPIC unless myDoNotFireToolchainsChanged is set, which name edits
 * use. Background work runs on pooled threads and posts results back: installation discovery,
 * version, connection and CMake-tool checks, and MSVC compiler detection. Checks for an editor
 * that is not shown are queued until it is selected, and disposal cancels pending work.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.execution.wsl.WSLDistribution
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.ide.DataManager
import com.intellij.ide.IdeBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionToolbarPosition
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationActivationListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.util.AbstractProgressIndicatorBase
import com.intellij.openapi.ui.FixedComboBoxEditor
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.wm.IdeFrame
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.ssh.ui.unified.SshConfigComboBox
import com.intellij.ssh.ui.unified.SshConfigConfigurable
import com.intellij.ui.AnActionButton
import com.intellij.ui.AnActionButtonRunnable
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.ComboboxWithBrowseButton
import com.intellij.ui.CommonActionsPanel.Buttons
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.HyperlinkLabel
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.JBSplitter
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.SeparatorWithText
import com.intellij.ui.SideBorder
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.ui.components.JBTextField
import com.intellij.util.Alarm
import com.intellij.util.AsyncProducer
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.ui.GridBag
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.JBUI.Borders
import com.intellij.util.ui.StatusText
import com.intellij.util.ui.UIUtil.FontSize
import com.jetbrains.cidr.FileName
import com.jetbrains.cidr.cpp.CPPSettingsUtil
import com.jetbrains.cidr.cpp.DetailsEditorHelper
import com.jetbrains.cidr.cpp.ToolchainsBundle
import com.jetbrains.cidr.system.HostData
import com.jetbrains.cidr.toolchains.OSType
import com.jetbrains.cidr.ui.ActionItemsComboBox
import com.jetbrains.cidr.ui.BaseItemPrinter
import com.jetbrains.cidr.ui.CustomEditableComboItem
import com.jetbrains.cidr.ui.ExecutableFilePrinter
import com.jetbrains.cidr.ui.FileItemPrinter
import com.jetbrains.cidr.ui.ItemPrinter
import com.jetbrains.cidr.ui.SortedCollectionComboBoxModel
import com.jetbrains.cidr.ui.filterByClass
import com.jetbrains.cidr.ui.printerFor

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.ActionListener
import java.io.File
import java.util.ArrayList
import java.util.Comparator
import java.util.LinkedHashSet
import java.util.Objects

import javax.swing.Box
import javax.swing.Icon
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

import kotlin.math.max

import org.jetbrains.annotations.Nls

/**
 * The panel registers itself under parentDisposable in init, and preselectedToolchain is passed on
 * to DetailsEditorHelper together with the list and its model.
 */
class CPPToolchainsPanel(parentDisposable: Disposable, preselectedToolchain: Int) : JPanel(BorderLayout()), Disposable {
  /**
   * Stays null until loadToolSetInstallations has posted its result to the EDT; updateToolSetsList
   * treats a null here as still searching.
   */
  private var installations: ToolSetInstallations? = null
  /**
   * Read only in resetDebuggersModel, where a non-null value is offered as a debugger entry for
   * remote toolchains.
   */
  private var mySystemGdbFromPath: FileName? = null
  /**
   * Set when the application is deactivated and cleared on the next activation, so each
   * deactivation can trigger at most one recheck.
   */
  private var myAutoRecheck: Boolean = false
  /**
   * Wall-clock milliseconds of the last deactivation, compared against the activation time in
   * appActivated.
   */
  private var myDeactivatedTime: Long = 0
  /**
   * While true, list-model events are not broadcast; only updateToolchainListDoNotFire sets it,
   * around a single contentsChanged call.
   */
  private var myDoNotFireToolchainsChanged: Boolean = false

  private lateinit var splitter: JBSplitter
  private lateinit var toolchainList: JBList<ToolchainPanel>
  /**
   * The model holds the editor panels themselves, so a list entry and its editor are the same
   * object and the cell renderer reads the name and icon straight from it.
   */
  private val toolchainListModel = ListModelWithDnD<ToolchainPanel>()
  private lateinit var toolchainEditorHelper: DetailsEditorHelper
  /**
   * Shown on the right whenever nothing is selected; its empty text carries the add-toolchain
   * links built in init.
   */
  private val emptyToolchainEditor: JPanel = JBPanelWithEmptyText()

  /**
   * Nothing is released here directly; the editors, Alarms, message-bus connections and cancel
   * hooks registered under this panel through Disposer are disposed along with it.
   */
  override fun dispose() {
  }

  /**
   * Creates an editor of the toolchain's kind, fills it through reset and appends it to the model.
   * With newToolchain true, reset uses WHEN_NO_SELECTION, so an empty tool set path takes the
   * first discovered installation.
   */
  fun addToolchain(toolchain: CPPToolchains.Toolchain, newToolchain: Boolean) {
    toolchainEditorHelper.restoreSelectionAfter {
      val editor = ToolchainPanel(this, toolchain.toolSetKind)
      editor.reset(toolchain, newToolchain)
      toolchainListModel.add(editor)
    }
  }

  /**
   * Selects the first editor whose normalized name equals toolchainName, or index 0 when none
   * matches. With editors named "A" and "B", "B" selects 1 and "C" selects 0. A null name never
   * matches because effectiveToolchainName is non-null, so it also ends at 0.
   */
  fun selectToolchain(toolchainName: String?) {
    if (toolchainName == null) {
      toolchainList.selectedIndex = 0
    }

    val toolchainPanels = toolchainListModel.items

    val toolchainIndex = toolchainPanels.indexOfFirst { it.effectiveToolchainName == toolchainName }
    toolchainList.selectedIndex = if (toolchainIndex == -1) 0 else toolchainIndex
  }

  /**
   * Keeps the whole panel at least 650 scaled pixels wide; the splitter honors minimum sizes, so
   * this also bounds how far it can shrink.
   */
  override fun getMinimumSize(): Dimension {
    val minimumSize = super.getMinimumSize()
    minimumSize.width = max(minimumSize.width, JBUI.scale(650))
    return minimumSize
  }

  // Also called from the JPanel constructor, before the fields are initialized
  override fun updateUI() {
    super.updateUI()
    if (toolchainListModel != null) {
      // Editors that are not currently in the splitter are outside the component tree, so
      // look-and-feel changes have to be pushed to each one explicitly.
      toolchainListModel.items?.forEach { SwingUtilities.updateComponentTreeUI(it) }
    }
    if (emptyToolchainEditor != null) {
      SwingUtilities.updateComponentTreeUI(emptyToolchainEditor)
    }
  }

  /**
   * A live view of the editors in list order, which is also the order in which apply and
   * isModified pair them with stored toolchains.
   */
  val toolchainEditors: List<ToolchainPanel>
    get() = toolchainListModel.items

  /**
   * Compares by position. A different count is enough to report a change; otherwise editor i is
   * checked against stored toolchain i. If the list is [A, B] and the settings hold [B, A], editor
   * A is compared with toolchain B, the names differ, and the result is true.
   */
  fun isModified(toolchains: CPPToolchains): Boolean {
    val originalToolchains = toolchains.toolchains

    if (toolchainListModel.size != originalToolchains.size) return true

    for (i in 0 until toolchainListModel.size) {
      val toolchainPanel = toolchainListModel.getElementAt(i) as ToolchainPanel
      val originalToolchain = originalToolchains[i]
      if (toolchainPanel.isModified(originalToolchain)) return true
    }

    return false
  }

  /**
   * Collects the names first. With autoFixDuplicatingNames the names are deduplicated and written
   * back into the fields; otherwise checkDuplicatingToolchainNames may throw and nothing is
   * applied. Each editor then fills a fresh Toolchain with save=true, the settings list is
   * replaced as a whole, and the original names are reset so later rename reports start from the
   * applied names. toolchainsApplied is published once, after that.
   */
  @Throws(ConfigurationException::class)
  fun apply(toolchains: CPPToolchains, autoFixDuplicatingNames: Boolean = false) {
    val names = allToolchainNames()
    if (autoFixDuplicatingNames) {
      // zip pairs each editor with the name at the same index; this lines up because
      // allToolchainNames was called without an excluded editor and returns every name in list
      // order. Setting the text goes through the name listener, which updates the list without
      // broadcasting.
      toolchainListModel.items.zip(CPPSettingsUtil.deduplicateNames(names)).forEach { (panel, name) -> panel.setToolchainName(name) }
    }
    else {
      CPPSettingsUtil.checkDuplicatingToolchainNames(names)
    }

    toolchainEditorHelper.restoreSelectionAfter {
      // save=true lets each editor store its host data through HostData.updateHostData and keep
      // the returned value.
      val newToolchains = toolchainListModel.items.map { editor ->
        val toolchain = createTemplateToolchain()
        editor.apply(toolchain, true)
        toolchain
      }
      toolchains.toolchains = newToolchains
      // The returned rename pairs are discarded; the call is only needed so that each
      // originalToolchainName becomes the name just applied.
      getToolchainRenames(true)
    }
    ApplicationManager.getApplication().messageBus.syncPublisher(CPPToolchainsConfigurable.TOPIC).toolchainsApplied()
  }

  /**
   * Builds a snapshot of every editor with save=false, so host data is not persisted, and passes
   * rename pairs only when deliverRenames is true. List-model events always pass false.
   */
  private fun fireToolchainsChanged(listener: CPPToolchainsConfigurable.Listener, deliverRenames: Boolean) {
    val toolchains = ArrayList<CPPToolchains.Toolchain>(toolchainListModel.size)
    toolchainListModel.items.forEach {
      val toolchain = createTemplateToolchain()
      it.apply(toolchain)
      toolchains.add(toolchain)
    }
    listener.toolchainsChanged(toolchains, if (deliverRenames) getToolchainRenames() else emptyList())
  }

  /**
   * Delivers the current state together with renames measured against the names from the last
   * reset or apply; the originals are not advanced here.
   */
  fun deliverCurrentToolchainChanges(listener: CPPToolchainsConfigurable.Listener) {
    fireToolchainsChanged(listener, true)
  }

  /**
   * Returns an (old, new) pair for each editor whose normalized name differs from
   * originalToolchainName; for "Default" renamed to "Local" that is ("Default", "Local"). With
   * reset true, each original is overwritten with the current name, so an immediate second call
   * returns an empty list.
   */
  private fun getToolchainRenames(reset: Boolean = false): List<Pair<String, String>> =
    toolchainEditors.mapNotNull { editor ->
      val oldName = editor.originalToolchainName
      val newName = editor.effectiveToolchainName
      if (reset) {
        // oldName was captured before this write, so the pair is still returned on the call that
        // resets it.
        editor.originalToolchainName = newName
      }
      return@mapNotNull if (newName != oldName) Pair.create(oldName, newName) else null
    }

  /**
   * Names are returned in list order. The excluded editor is matched by ==, which for these panels
   * is identity, and is dropped through the null plus filterNotNull step.
   */
  private fun allToolchainNames(excludeCurrentEditor: ToolchainPanel? = null): List<String> =
    toolchainListModel.items
      .map { if (it == excludeCurrentEditor) null else it.effectiveToolchainName }
      .filterNotNull()
      .toList()

  /**
   * Produces a blank Toolchain for the current osType that an editor's apply then fills in; both
   * the copy action and the empty-state links start from it.
   */
  private fun createTemplateToolchain(): CPPToolchains.Toolchain {
    return CPPToolchains.Toolchain(osType)
  }

  /**
   * Disposes and removes every existing editor, then builds one per stored toolchain with
   * newToolchain false. Stored tool set paths are therefore kept as they are (DO_NOT_UPDATE)
   * rather than replaced by discovered installations.
   */
  @Suppress("MemberVisibilityCanBePrivate")
  fun reset(toolchains: CPPToolchains) {
    toolchainEditorHelper.restoreSelectionAfter {
      // Skipped on an empty list so that removeToolchainEditors is never called with the inverted
      // range 0..-1.
      if (toolchainListModel.size > 0) {
        removeToolchainEditors(0, toolchainListModel.size - 1)
      }
      for (toolchain in toolchains.toolchains) {
        val editor = ToolchainPanel(this, toolchain.toolSetKind)
        editor.reset(toolchain)
        toolchainListModel.add(editor)
      }
    }
  }

  /**
   * from and to are both inclusive: (2, 2) removes just index 2. Each editor is disposed before
   * removal, which marks it disposed and cancels its check indicators and Alarms.
   */
  fun removeToolchainEditors(from: Int, to: Int) {
    for (i in from..to) {
      Disposer.dispose(toolchainListModel.getElementAt(i))
    }
    toolchainListModel.removeRange(from, to)
  }

  /**
   * Looks up ToolSetInstallations on the application executor, then on the EDT stores the result
   * and refreshes every editor with WHEN_NO_SELECTION, so only editors with an empty tool set path
   * take the first discovered directory. Disposal of this panel sets canceled, and the flag is
   * checked both before the lookup and before the EDT step.
   */
  private fun loadToolSetInstallations() {
    var canceled = false
    Disposer.register(this, Disposable { canceled = true })

    // Wraps every EDT hop so that work queued before disposal does nothing once the panel is gone.
    fun postOnEdt(runnable: () -> Unit) {
      ApplicationManager.getApplication().invokeLater {
        if (!canceled) runnable()
      }
    }

    AppExecutorUtil.getAppExecutorService().execute {
      // Skips the lookup entirely if the panel was disposed before the pooled task started.
      if (canceled) return@execute
      val loadedInstallations = ToolSetInstallations.getInstance()

      postOnEdt {
        installations = loadedInstallations
        toolchainEditors.forEach { it.updateToolSetsList(UpdateKind.WHEN_NO_SELECTION) }
      }
    }
  }

  /**
   * Not called from init; callers opt in. The connection is owned by this panel, so the
   * subscription ends when the panel is disposed.
   */
  @Suppress("MemberVisibilityCanBePrivate")
  fun autoRecheckWithApplication() {
    val application = ApplicationManager.getApplication()
    application.messageBus.connect(this).subscribe(ApplicationActivationListener.TOPIC,
                                                   object : ApplicationActivationListener {
                                                     override fun applicationActivated(ideFrame: IdeFrame) {
                                                       this@CPPToolchainsPanel.appActivated()
                                                     }

                                                     override fun applicationDeactivated(ideFrame: IdeFrame) {
                                                       this@CPPToolchainsPanel.appDeactivated()
                                                     }
                                                   })
  }

  /**
   * Only records the time; the recheck decision is made on the next activation.
   */
  private fun appDeactivated() {
    myAutoRecheck = true
    myDeactivatedTime = System.currentTimeMillis()
  }

  /**
   * Reruns every editor's checks only if the application stayed inactive for more than 2000 ms. If
   * it was deactivated at 10000 and reactivated at 11500, nothing runs; at 12500 the 2500 ms gap
   * triggers a recheck. The flag is cleared in both cases. Editors that are not shown just queue
   * their checks.
   */
  private fun appActivated() {
    if (myAutoRecheck) {
      myAutoRecheck = false
      if (System.currentTimeMillis() - myDeactivatedTime > 2000) {
        for (toolchainPanel in toolchainListModel.items) {
          toolchainPanel.runChecks()
        }
      }
    }
  }

  /**
   * Wiring order: splitter, list and helper, renderer, empty-state text, selection handling,
   * toolbar, model listener, and finally the background installation lookup, which needs every
   * editor structure to exist when its result arrives.
   */
  init {
    Disposer.register(parentDisposable, this)

    // Horizontal split with the list taking 20 percent of the width at first.
    splitter = OnePixelSplitter(false, 0.2f)
    splitter.splitterProportionKey = "CPPToolchains.toolchains"
    // Needed so the 650 and 500 pixel minimum widths of the panel and editors limit how far the
    // divider can move.
    splitter.setHonorComponentsMinimumSize(true)
    add(splitter)

    toolchainList = JBList(toolchainListModel)
    // The helper receives the list, its model and the preselected index; every bulk model edit in
    // this class runs inside its restoreSelectionAfter.
    toolchainEditorHelper = DetailsEditorHelper(toolchainList, toolchainListModel, preselectedToolchain)
    toolchainList.emptyText.setText(ToolchainsBundle.message("cpp.toolchains.empty"))
    toolchainList.selectionMode = ListSelectionModel.SINGLE_SELECTION
    // Each cell is drawn from the editor itself, using the normalized name and the tool set kind's
    // icon.
    toolchainList.cellRenderer = SimpleListCellRenderer.create<ToolchainPanel> { label, value, _ ->
      label.text = value.effectiveToolchainName
      label.icon = value.toolSetIcon
    }

    (emptyToolchainEditor as JBPanelWithEmptyText).emptyText.setText(ToolchainsBundle.message("cpp.toolchains.empty.description"))

    // With no supported kinds, the empty editor shows only its primary text and no add links.
    val supportedToolSetKinds = CPPToolSet.Kind.getSupportedOn(osType)

    if (supportedToolSetKinds.isNotEmpty()) {
      (emptyToolchainEditor as JBPanelWithEmptyText).emptyText.appendSecondaryText(
        ToolchainsBundle.message("status.text.you.can.add.new.toolchains"),
        StatusText.DEFAULT_ATTRIBUTES,
        null)

      // A separator is appended before every link except the first, so kinds K1, K2, K3 read as
      // "K1, K2, K3".
      supportedToolSetKinds.forEachIndexed { index, eachToolSetKind ->
        if (index > 0) (emptyToolchainEditor as JBPanelWithEmptyText).emptyText.appendSecondaryText(
          ", ",
          StatusText.DEFAULT_ATTRIBUTES,
          null)

        (emptyToolchainEditor as JBPanelWithEmptyText).emptyText.appendSecondaryText(
          eachToolSetKind.displayName,
          SimpleTextAttributes.LINK_ATTRIBUTES,
          ActionListener {
            // Each link adds a blank toolchain of that kind as a new toolchain, so its path is
            // taken from the first discovered installation once one is available.
            val toolchain = createTemplateToolchain()
            toolchain.toolSetKind = eachToolSetKind
            addToolchain(toolchain, true)
          })
      }
    }

    // A Swing-thread Alarm owned by the panel. Cancelling before adding means a burst of selection
    // events swaps the right-hand editor only once, for the last selection.
    val updateSelectedToolchainAlarm = Alarm(Alarm.ThreadToUse.SWING_THREAD, this)
    toolchainList.addListSelectionListener {
      updateSelectedToolchainAlarm.cancelAllRequests()
      updateSelectedToolchainAlarm.addRequest({
        val selected = toolchainList.selectedValue
        // The editor is put into the splitter before onSelected runs, so selectedToolchainPanel
        // already returns it and its queued checkers pass the visibility test instead of queueing
        // themselves again. A null selection shows the empty editor.
        splitter.secondComponent = selected ?: emptyToolchainEditor
        selected?.onSelected()
      }, 0)
    }

    val addActionGroup = ToolchainActionGroup()
    // One add action per supported kind; they are shown together in a popup from the toolbar's add
    // button.
    for (toolSetKind in CPPToolSet.Kind.getSupportedOn(OSType.getCurrent())) {
      addActionGroup.add(AddToolchainAction(toolSetKind))
    }

    // The popup supports speed search and is shown at the button's preferred popup point; when
    // that point is null, no popup appears.
    val addAction = { button: AnActionButton ->
      val popup = JBPopupFactory.getInstance().createActionGroupPopup(null, addActionGroup,
                                                                      DataManager.getInstance().getDataContext(this),
                                                                      JBPopupFactory.ActionSelectionAid.SPEEDSEARCH, false)
      button.preferredPopupPoint?.let { popup.show(it) }
    }
    // Removes only the selected editor and does nothing when the selection is empty.
    val removeAction = {
      val index = toolchainList.selectedIndex
      if (index != -1) {
        removeToolchainEditors(index, index)
      }
    }
    // Snapshots the selected editor with save=false into a new toolchain and adds it as not new,
    // so the copied paths are kept. The copy keeps the same name until it is edited; apply then
    // either rejects duplicate names or deduplicates them.
    val copyAction = {
      selectedToolchainPanel?.let { editor ->
        val toolchain = createTemplateToolchain()
        editor.apply(toolchain)
        addToolchain(toolchain, false)
      }
    }

    val copyButton = object : AnActionButton(IdeBundle.message("button.copy"), AllIcons.Actions.Copy) {
      override fun actionPerformed(e: AnActionEvent) {
        copyAction()
      }
    }

    // The toolbar sits above the list, and the comparator orders its buttons add, remove, copy.
    splitter.firstComponent = ToolbarDecorator.createDecorator(toolchainList)
      .setToolbarPosition(ActionToolbarPosition.TOP)
      .setPanelBorder(Borders.empty())
      .setScrollPaneBorder(IdeBorderFactory.createBorder(SideBorder.LEFT or SideBorder.TOP or SideBorder.BOTTOM))
      .setAddAction(AnActionButtonRunnable { addAction(it) })
      .setRemoveAction(AnActionButtonRunnable { removeAction() })
      .addExtraAction(copyButton)
      .setButtonComparator(Buttons.ADD.text, Buttons.REMOVE.text, copyButton.templatePresentation.text)
      .createPanel()

    splitter.secondComponent = emptyToolchainEditor

    // Every add, remove or content change in the model broadcasts a snapshot without renames
    // unless suppression is on.
    toolchainListModel.addListDataListener(object : ListDataListener {
      override fun intervalAdded(e: ListDataEvent?) = toolchainsChanged()
      override fun intervalRemoved(e: ListDataEvent?) = toolchainsChanged()
      override fun contentsChanged(e: ListDataEvent?) = toolchainsChanged()

      private fun toolchainsChanged() {
        if (myDoNotFireToolchainsChanged) return
        fireToolchainsChanged(ApplicationManager.getApplication().messageBus.syncPublisher(CPPToolchainsConfigurable.TOPIC), false)
      }
    })

    // Started last, so the EDT step finds the model and any editors already set up.
    loadToolSetInstallations()
  }

  /**
   * The item objects belong to this panel instance; combo models compare items with ==, which for
   * the data-class bundled items means equal titles.
   */
  private val BUNDLED_CMAKE_ITEM = BundledExecutable(ToolchainsBundle.message("cpp.toolchains.bundled.cmake.item"))
  private val CUSTOM_CMAKE_ITEM = CustomEditableComboItem(ToolchainsBundle.message("cpp.toolchains.custom.cmake.exe"))
  private val BUNDLED_GDB_ITEM = BundledExecutable(ToolchainsBundle.message("cpp.toolchains.bundled.gdb.item"))
  private val BUNDLED_LLDB_ITEM = BundledExecutable(ToolchainsBundle.message("cpp.toolchains.bundled.lldb.item"))
  private val CUSTOM_GDB_ITEM = CustomEditableComboItem(ToolchainsBundle.message("cpp.toolchains.custom.gdb.exe"))
  /**
   * Fixed paths offered as defaults only for remote-mode toolchains.
   */
  private val DEFAULT_REMOTE_CMAKE_PATH = File("/usr/bin/cmake")
  private val DEFAULT_REMOTE_GDB_PATH = File("/usr/bin/gdb")

  /**
   * Derived from the splitter's right component rather than the list selection, so it changes only
   * once the selection Alarm has run; checkers use it to decide whether they may run.
   */
  private val selectedToolchainPanel: ToolchainPanel?
    get() = splitter.secondComponent as? ToolchainPanel

  /**
   * toString returns the title, so anything that renders the item by toString shows the localized
   * text.
   */
  private data class BundledExecutable(@Nls(capitalization = Nls.Capitalization.Title) val title: String) {
    override fun toString() = title
  }

  /**
   * For the bundled CMake, isBundled is true and path is null; otherwise path holds the entered or
   * selected path.
   */
  private data class SelectedCMake(val isBundled: Boolean, val path: String?)

  /**
   * A sorted model whose duplicate test is ==. The defaults supply no custom title and show no
   * file in bold; the CMake and debugger models override all three.
   */
  private open class MyComboBoxModel(comparator: Comparator<Any>) : SortedCollectionComboBoxModel<Any>(comparator, { first, second -> first == second }) {
    open fun hasCustomTitle(item: Any?): Boolean = false

    open fun getCustomTitle(): String = ""
    open fun isToolsetFile(file: File): Boolean = false
  }

  /**
   * Tells updateToolSetsList how to pick the path after refreshing the list: keep the current
   * value, always take the first discovered path, or take it only when the current value is empty.
   */
  enum class UpdateKind {
    DO_NOT_UPDATE,
    FORCE_UPDATE,
    WHEN_NO_SELECTION
  }

  /**
   * The editor for one toolchain. Its kind is fixed for the lifetime of the panel; which rows
   * exist, whether it is remote and which debuggers are offered all derive from myToolSetKind.
   */
  inner class ToolchainPanel(parentDisposable: Disposable, private val myToolSetKind: CPPToolSet.Kind) : JPanel(
    GridBagLayout()), Disposable {
    /**
     * Only sets the flag that the delayed MSVC compiler detection checks before touching the
     * combos; Alarms, cancel hooks and bus connections registered under this panel are disposed by
     * Disposer.
     */
    override fun dispose() {
      isDisposed = true
    }

    private var isDisposed = false

    /**
     * An editable combo using FixedComboBoxEditor, so the typed text is the value read back. A
     * ten-space prototype keeps its preferred width small no matter how long the paths are.
     */
    private fun createComboBox(): ComboboxWithBrowseButton {
      return ComboboxWithBrowseButton().apply {
        comboBox.editor = FixedComboBoxEditor()
        comboBox.prototypeDisplayValue = " ".repeat(10)
        comboBox.isEditable = true
      }
    }

    /**
     * Cells show the model's custom title when it claims the item; otherwise the printers are
     * tried in order and any stops at the first that returns true. Files the model reports as tool
     * set files are drawn in bold. Choosing the custom item clears the editor so a path can be
     * typed. The result is wrapped in a browse-button component with the same prototype width and
     * editability as createComboBox.
     */
    private fun createActionItemsComboBox(model: MyComboBoxModel): ComboboxWithBrowseButton {
      val actionItemsComboBox = ActionItemsComboBox<Any> { _, _ -> null }

      return actionItemsComboBox.apply {
        setModel(model)
        val customExecutableItemPrinter = printerFor(CustomEditableComboItem::class.java) { item, component, _ ->
          component.append(item.toString())
        }
        val toolsetItemPrinter = object : BaseItemPrinter<File>(filterByClass(File::class.java)) {
          override fun printValue(item: File, component: SimpleColoredComponent) {
            val attributes = if (model.isToolsetFile(item)) SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES
            else SimpleTextAttributes.REGULAR_ATTRIBUTES
            component.append(item.path, attributes)
          }
        }
        val printers = arrayOf<ItemPrinter>(toolsetItemPrinter, FileItemPrinter(true), customExecutableItemPrinter, ExecutableFilePrinter())
        renderer = object : ColoredListCellRenderer<Any?>() {
          override fun customizeCellRenderer(list: JList<out Any?>, value: Any?, index: Int, selected: Boolean, hasFocus: Boolean) {
            if (model.hasCustomTitle(value)) {
              append(model.getCustomTitle())
            }
            else {
              printers.any { it.print(value, this) }
            }
          }
        }

        addActionListener {
          if (selectedItem is CustomEditableComboItem) {
            // Clears the text so the custom entry's label is not taken as a path.
            editor.item = ""
          }
        }
      }.let {
        ComboboxWithBrowseButton(it).apply {
          it.prototypeDisplayValue = " ".repeat(10)
          it.isEditable = true
        }
      }
    }

    /**
     * Read at check time and at browse time, so both always use whatever SSH configuration is
     * selected at that moment.
     */
    private fun getSelectedSshConfig(): SshConfig? {
      return mySshCredentialsComponent.combo.selectedSshConfig
    }

    /**
     * Runs every checker registered through addChecker; in an editor that is not shown, each one
     * only queues itself.
     */
    fun runChecks() {
      myAllCheckers.forEach(Runnable::run)
    }

    /**
     * Iterates over a copy because each checker removes itself from myPendingCheckers when it
     * runs.
     */
    fun onSelected() {
      ArrayList(myPendingCheckers).forEach(Runnable::run)
    }

    init {
      // The editor is disposed with its parent. A WSL state change rebuilds the debugger list and
      // reruns every check, through a connection owned by this editor.
      Disposer.register(parentDisposable, this)

      val bus = ApplicationManager.getApplication().messageBus
      bus.connect(this).subscribe(WSLInitActivity.WSL_INIT_TOPIC,
                                  object  : WSLInitActivity.ToolchainPanelWslInit() {
                                    override fun onWslStateChanged(wsl_distribution: WSLDistribution) { updateComponentsOnToolSetChange() }
                                  }
                                 )
    }

    /**
     * Keeps each editor at least 500 scaled pixels wide.
     */
    override fun getMinimumSize(): Dimension {
      val minimumSize = super.getMinimumSize()
      minimumSize.width = max(minimumSize.width, JBUI.scale(500))
      return minimumSize
    }

    // Also called from the JPanel constructor; the debugger combo box is not always in the component tree
    override fun updateUI() {
      super.updateUI()
      myDebugger?.let { SwingUtilities.updateComponentTreeUI(it) }
    }

    /**
     * Delegates with this panel's osType and a producer that supplies the SSH configuration
     * selected when browsing starts, so remote browsing uses the current connection.
     */
    private fun addBrowseListener(isRemote: Boolean,
                                  field: ComboboxWithBrowseButton,
                                  title: () -> String,
                                  executable: Boolean,
                                  expectedExecutableName: String? = null,
                                  editable: Boolean = true,
                                  onFileChosen: ((File) -> Unit)? = null) {
      CPPToolchainsUIUtils.addComponentBrowseListener(isRemote,
                                                      field,
                                                      title,
                                                      executable,
                                                      expectedExecutableName,
                                                      editable,
                                                      osType,
                                                      AsyncProducer<SshConfig?> { consumer -> consumer.accept(getSelectedSshConfig()) },
                                                      onFileChosen)
    }

    val toolSetIcon: Icon = myToolSetKind.icon
    /**
     * Set in reset and advanced by the outer getToolchainRenames(true); being lateinit, reading it
     * before the first reset throws.
     */
    lateinit var originalToolchainName: String
    private val myName: JBTextField
    private val myToolSetPath: ComboboxWithBrowseButton
    /**
     * Created for every kind, but its panel is visible only for MSVC.
     */
    private val myToolSetOptions: MSVC.OptionsConfigurable
    private val mySshCredentialsComponent: SshCredentialsComponent
    /**
     * Groups the SSH label, combo and status so they can be shown or hidden together. hostData
     * carries the toolchain's host data from reset to apply, and the group starts hidden until
     * initializeRemoteComponents shows it for remote kinds.
     */
    inner class SshCredentialsComponent {
      val label: JLabel = JLabel(ToolchainsBundle.message("cpp.toolchains.credentials"))
      /**
       * The combo's parent disposable is the outer panel, not this editor.
       */
      val combo: SshConfigComboBox = SshConfigComboBox(null, this@CPPToolchainsPanel, SshConfigConfigurable.Visibility.App)
      val status: SimpleColoredComponent = createStatusField()
      var hostData: HostData? = null

      fun setVisible(visible: Boolean) {
        label.isVisible = visible
        combo.isVisible = visible
        status.isVisible = visible
      }

      init {
        setVisible(false)
        combo.reload()
        combo.button.icon = AllIcons.General.GearPlain
      }
    }
    private val myCMake: ComboboxWithBrowseButton
    private val myCMakeMake: ComboboxWithBrowseButton
    private val myCMakeCCompiler: ComboboxWithBrowseButton
    private val myCMakeCXXCompiler: ComboboxWithBrowseButton
    private val myDebugger: ComboboxWithBrowseButton
    /**
     * Sorts bundled CMake first (0), concrete paths next (1) and the custom entry last (2);
     * [Custom, /usr/bin/cmake, Bundled] is shown as Bundled, /usr/bin/cmake, Custom. Files whose
     * name contains "cmake" are drawn in bold.
     */
    private val myCMakeModel = object : MyComboBoxModel(compareBy<Any> {
      when (it) {
        BUNDLED_CMAKE_ITEM -> 0
        CUSTOM_CMAKE_ITEM -> 2
        else -> 1
      }
    }) {
      override fun hasCustomTitle(item: Any?) = item == CUSTOM_CMAKE_ITEM
      override fun getCustomTitle() = ToolchainsBundle.message("cpp.toolchains.custom.cmake.exe")
      override fun isToolsetFile(file: File) = "cmake" in file.name
    }
    /**
     * Sorts bundled GDB (0), bundled LLDB (1), concrete paths (2), then the custom entry (3).
     * Files whose name contains "gdb" are drawn in bold.
     */
    private val myDebuggersModel = object : MyComboBoxModel(compareBy<Any> {
      when (it) {
        BUNDLED_GDB_ITEM -> 0
        BUNDLED_LLDB_ITEM -> 1
        CUSTOM_GDB_ITEM -> 3
        else -> 2
      }
    }) {
      override fun hasCustomTitle(item: Any?) = item == CUSTOM_GDB_ITEM
      override fun getCustomTitle() = ToolchainsBundle.message("cpp.toolchains.custom.gdb.exe")
      override fun isToolsetFile(file: File) = "gdb" in file.name
    }
    /**
     * True while doReset fills the fields; field listeners, the connection listener and
     * updateComponentsOnToolSetChange check it so that programmatic writes start no checks.
     */
    private var myUpdating = false
    /**
     * Every runnable created by addChecker, in creation order; runChecks runs them all.
     */
    private val myAllCheckers = arrayListOf<Runnable>()
    /**
     * A LinkedHashSet, so a checker triggered many times while its editor is hidden runs once, in
     * first-queued order, when the editor is selected.
     */
    private val myPendingCheckers = LinkedHashSet<Runnable>()

    /**
     * Rebuilt on every read from the kind and the current path field. For kinds that require a
     * home path, a null path becomes File(""), so every read reflects what is typed right now.
     */
    private val toolSet: CPPToolSet
      get() = if (myToolSetKind.requiresHomePath())
        CPPToolSetFactory.create(myToolSetKind, File(StringUtil.notNullize(selectedToolSetPath)))
      else
        CPPToolSetFactory.create(myToolSetKind)

    /**
     * Reads the options from the MSVC configurable on each access instead of caching them.
     */
    private val selectedToolSetOptions: List<CPPToolSet.Option> get() = myToolSetOptions.apply()

    /**
     * Builds the form one row at a time with GridBag: label in the first column, control in the
     * second, and status fields placed in the second column of a following row.
     */
    init {
      val bag = GridBag()
        .setDefaultWeightX(1, 1.0)
        .setDefaultAnchor(GridBagConstraints.CENTER)
        .setDefaultFill(GridBagConstraints.HORIZONTAL)
        .setDefaultInsets(0, 4, 10, 0, 10)
        .setDefaultInsets(4, 0, 0, 0)

      myName = JBTextField()
      val nameLabel = JLabel(ToolchainsBundle.message("cpp.toolchains.name"))
      nameLabel.labelFor = myName
      add(nameLabel, bag.nextLine().next())
      val namePanel = JPanel(BorderLayout())
      add(namePanel, bag.next().fillCell())
      namePanel.add(myName)
      // The placeholder shows the name a blank field turns into, which is what
      // effectiveToolchainName yields for empty text.
      myName.emptyText.setText(CPPToolchains.Toolchain.normalizeToolchainNameOrUnnamed(null))
      // Every keystroke repaints this editor's list entry without broadcasting a toolchain change.
      myName.document.addDocumentListener(object : DocumentAdapter() {
        override fun textChanged(e: DocumentEvent) {
          updateToolchainListDoNotFire(this@ToolchainPanel)
        }
      })

      add(SeparatorWithText(), bag.nextLine().next().coverLine())

      myToolSetPath = createComboBox()
      // The tool set path is always browsed locally, whatever the kind.
      addBrowseListener(false, myToolSetPath, { myToolSetKind.displayName }, false)

      val toolSetStatus = createStatusField()
      // Hidden for the full remote kind, which has no local tool set to report on.
      toolSetStatus.isVisible = !isFullRemote()

      myToolSetOptions = MSVC.createOptionsConfigurable()
      val toolSetOptionsPanel = myToolSetOptions.createPanel { updateComponentsOnToolSetChange() }
      toolSetOptionsPanel.isVisible = myToolSetKind == CPPToolSet.Kind.MSVC

      val toolSetDownloadButton = HyperlinkLabel(ToolchainsBundle.message("cpp.toolchains.download.toolset")).apply {
        addHyperlinkListener { myToolSetKind.downloadPage?.let { page -> BrowserUtil.browse(page) } }
        isVisible = myToolSetKind.downloadPage != null
      }

      // The environment row exists only on Windows for kinds other than full remote. Elsewhere
      // myToolSetPath and its status are never placed in the layout, though the checker below is
      // still attached to them.
      if (osType == OSType.WIN && !isFullRemote()) {
        val environmentLabel = JLabel(ToolchainsBundle.message("cpp.toolchains.environment"))
        add(environmentLabel, bag.nextLine().next())
        add(myToolSetPath, bag.next())
        add(JPanel(BorderLayout()).apply {
          add(toolSetStatus, BorderLayout.WEST)
          add(toolSetDownloadButton, BorderLayout.EAST)
        }, bag.nextLine().next().next().insets(0, -1, -1, -1).fillCell())
      }

      // On a path change, updateComponentsOnToolSetChange runs first and rebuilds the debugger
      // list and runs all checks; this checker then runs again and replaces the indicator it had
      // just started.
      addVersionChecker(myToolSetPath, toolSetStatus, object : VersionChecker<CPPToolSet>(true) {
        override fun prepareItem(): CPPToolSet = toolSet
      }) { updateComponentsOnToolSetChange() }

      add(toolSetOptionsPanel, bag.nextLine().next().next().fillCell())

      // 12 on Windows, where environment rows precede the SSH and CMake rows, and -1 on other
      // systems.
      val nextTopInset = if (osType == OSType.WIN) 12 else -1

      mySshCredentialsComponent = SshCredentialsComponent()
      add(mySshCredentialsComponent.label, bag.nextLine().next().insetTop(nextTopInset))
      add(mySshCredentialsComponent.combo, bag.next().coverLine().insetTop(nextTopInset))
      // A change in the SSH selection refreshes debuggers and reruns all checks, as a tool set
      // change does.
      addConnectionChecker(mySshCredentialsComponent.status,
                           mySshCredentialsComponent.combo,
                           bag.nextLine().next().next()) { updateComponentsOnToolSetChange() }

      // Must run after both mySshCredentialsComponent and myToolSetPath are assigned, since it
      // changes both.
      initializeRemoteComponents(isRemoteMode())

      val cMakeLabel = JLabel(ToolchainsBundle.message("cmake") + ":")
      add(cMakeLabel, bag.nextLine().next().insetTop(nextTopInset))
      myCMake = createActionItemsComboBox(myCMakeModel)
      cMakeLabel.labelFor = myCMake.comboBox
      add(myCMake, bag.next().coverLine().insetTop(nextTopInset))

      val cmakeToolsCheckLabel = HyperlinkLabel()
      cmakeToolsCheckLabel.setFontSize(FontSize.SMALL)
      // Created before the CMake version checker so that checker can trigger it on every CMake
      // change.
      val cmakeToolsChecker = addCMakeToolsChecker(cmakeToolsCheckLabel)

      // A CMake change reruns the CMake version check and then the CMake tools check through
      // cmakeToolsChecker.
      addVersionChecker(myCMake, bag.nextLine().next().next(), object : VersionChecker<SelectedCMake?>(true) {
        override fun prepareItem(): SelectedCMake? = selectedCMake
      }) { cmakeToolsChecker.run() }

      val makeLabel = JLabel(ToolchainsBundle.message("make") + ":")
      add(makeLabel, bag.nextLine().next().insetLeft(20))
      myCMakeMake = createComboBox()
      makeLabel.labelFor = myCMakeMake.comboBox
      add(myCMakeMake, bag.next())

      val cCompilerLabel = JLabel(ToolchainsBundle.message("cpp.toolchains.c.compiler"))
      add(cCompilerLabel, bag.nextLine().next().insetLeft(20))
      myCMakeCCompiler = createComboBox()
      cCompilerLabel.labelFor = myCMakeCCompiler.comboBox
      add(myCMakeCCompiler, bag.next())

      val cppCompilerLabel = JLabel(ToolchainsBundle.message("cpp.toolchains.cpp.compiler"))
      add(cppCompilerLabel, bag.nextLine().next().insetLeft(20))
      myCMakeCXXCompiler = createComboBox()
      cppCompilerLabel.labelFor = myCMakeCXXCompiler.comboBox
      add(myCMakeCXXCompiler, bag.next())

      add(cmakeToolsCheckLabel, bag.nextLine().next().next())

      val debuggerLabel = JLabel(ToolchainsBundle.message("cpp.toolchains.debugger") + ":")
      add(debuggerLabel, bag.nextLine().next().insetTop(12))
      val debuggerPanel = JPanel(BorderLayout())
      add(debuggerPanel, bag.next().coverLine().insetTop(12))
      myDebugger = createActionItemsComboBox(myDebuggersModel)
      debuggerLabel.labelFor = myDebugger.comboBox

      // Evaluated once, at construction, using whatever the path combo holds then. When debugging
      // is disabled, the disabled field shows the returned text and myDebugger never enters the
      // component tree.
      val debugSupportDisabled = toolSet.isDebugSupportDisabled()
      if (debugSupportDisabled != null) {
        debuggerPanel.add(JBTextField(debugSupportDisabled).apply {
          isEnabled = false
          isEditable = false
        })
      }
      else {
        debuggerPanel.add(myDebugger)
      }

      // The debugger check has no onTextChange step; it only reruns its own version check.
      addVersionChecker(myDebugger, bag.nextLine().next().next(), object : VersionChecker<CPPDebugger>(false) {
        override fun prepareItem(): CPPDebugger = selectedDebugger
      })

      // The remote flag is fixed for the editor, so browse listeners are wired once.
      initializeComponentBrowseListeners(isRemoteMode())

      // Absorbs extra vertical space so the rows stay at the top.
      add(Box.createVerticalGlue(), bag.nextLine().next().weighty(1.0).fillCell())
    }

    /**
     * The list and any other toString-based display show the normalized name.
     */
    override fun toString(): String = effectiveToolchainName

    /**
     * Only the REMOTE kind is fully remote, while isRemoteMode covers every kind whose isRemote is
     * true; the two decide different parts of the layout.
     */
    private fun isFullRemote(): Boolean {
      return myToolSetKind == CPPToolSet.Kind.REMOTE
    }

    private fun isRemoteMode(): Boolean {
      return myToolSetKind.isRemote
    }

    /**
     * Refills the tool set path combo from the discovered installations of this kind. A null list
     * means discovery has not finished and shows a single searching entry; REMOTE always gets an
     * empty list, and other kinds return before any change. With WHEN_NO_SELECTION, an empty field
     * and discovered [C:\a, C:\b] select C:\a, while a field holding C:\x keeps C:\x.
     */
    internal fun updateToolSetsList(updateKind: UpdateKind) {
      val dirs: List<File>? = when(myToolSetKind) {
          CPPToolSet.Kind.MSVC -> installations?.msvc
          CPPToolSet.Kind.MINGW -> installations?.mingw
          CPPToolSet.Kind.CYGWIN -> installations?.cygwin
          CPPToolSet.Kind.WSL -> installations?.wsl
          CPPToolSet.Kind.REMOTE -> emptyList()
        else -> return
      }

      // Read before the model is replaced, since replacing it can change what the combo shows.
      val selection = selectedToolSetPath
      var preferredSelection: String? = null

      try {
        var emptyText: String? = null
        if (dirs == null) {
          emptyText = ToolchainsBundle.message("cpp.toolchains.searching")
          // The searching text is the only item, and preferredSelection stays null, so
          // FORCE_UPDATE clears the field in this state.
          myToolSetPath.comboBox.model = CollectionComboBoxModel(listOf(emptyText), null)
        }
        else {
          emptyText = ""
          val paths = dirs.map(File::getAbsolutePath)
          myToolSetPath.comboBox.model = CollectionComboBoxModel(paths, null)
          preferredSelection = paths.firstOrNull()
        }

        // Runs in both branches; once results exist, the empty text is cleared to "".
        CPPToolchainsUIUtils.setComboboxEmptyText(myToolSetPath, emptyText)
      }
      finally {
        // The selection is chosen in finally, so it is applied even if replacing the model throws.
        setSelectedComboBoxValue(myToolSetPath, when (updateKind) {
          UpdateKind.DO_NOT_UPDATE -> selection
          UpdateKind.FORCE_UPDATE -> preferredSelection
          UpdateKind.WHEN_NO_SELECTION -> if (selection.isNullOrEmpty()) preferredSelection else selection
        })
      }
    }

    /**
     * An editable combo yields its editor text; otherwise the selected item is used. String, File
     * and FileName become a path, and any other item type passes null to preparePath.
     */
    private fun getSelectedComboBoxPathValue(cb: ComboboxWithBrowseButton): @NlsSafe String? {
      val item = if (cb.comboBox.isEditable) cb.comboBox.editor.item else cb.comboBox.selectedItem
      return CPPToolchainsUtil.preparePath(item as? String ?: (item as? File)?.path ?: (item as? FileName)?.file?.path)
    }

    /**
     * Requires an editable combo. The value is written into the editor and then as the selected
     * item, asserting each write took effect; a null value is expected to appear as "" in the
     * editor.
     */
    private fun setSelectedComboBoxValue(cb: ComboboxWithBrowseButton, value: String?) {
      LOG.assertTrue(cb.comboBox.isEditable, "ComboBox is not editable")

      cb.comboBox.editor.item = value
      LOG.assertTrue(cb.comboBox.editor.item == (value ?: ""), "Expected: ${value ?: ""} actual: ${cb.comboBox.editor.item}")

      cb.comboBox.selectedItem = value
      LOG.assertTrue(cb.comboBox.selectedItem == value, "Expected: $value actual: ${cb.comboBox.selectedItem}")
    }

    /**
     * A minimum width of 0 lets long status text be cut off instead of widening the whole form.
     */
    private fun createStatusField(): SimpleColoredComponent {
      return object : SimpleColoredComponent() {
        override fun getMinimumSize(): Dimension {
          val minimumSize = super.getMinimumSize()
          minimumSize.width = 0
          return minimumSize
        }
      }
    }

    /**
     * Places a new status field in the given cell with the row's default insets, then wires it up
     * through the overload below.
     */
    private fun <ItemT> addVersionChecker(component: ComboboxWithBrowseButton,
                                          bag: GridBag,
                                          checker: VersionChecker<ItemT>,
                                          onTextChange: () -> Unit = {}): Runnable {
      val versionField = createStatusField()

      add(versionField, bag.insets(0, -1, -1, -1))

      return addVersionChecker(component, versionField, checker, onTextChange)
    }

    /**
     * Adapts a VersionChecker to the generic checker, showing progress as the field's icon. Both
     * typing in the editor and choosing from the list trigger onTextChange and then the check, and
     * both are ignored while myUpdating is set. The returned runnable lets other code start the
     * same check.
     */
    private fun <ItemT> addVersionChecker(component: ComboboxWithBrowseButton,
                                          versionField: SimpleColoredComponent,
                                          checker: VersionChecker<ItemT>,
                                          onTextChange: () -> Unit = {}): Runnable {
      val checkerRunnable = addChecker(object : Checker<ItemT?> {
        override fun prepareState(): ItemT? = checker.prepareItem()

        override fun check(state: ItemT?, indicator: ProgressIndicator) {
          checker.check(state, versionField, indicator)
        }
      }) { versionField.icon = it }

      val doUpdate = {
        if (!myUpdating) {
          onTextChange()
          checkerRunnable.run()
        }
      }

      val editorComponent = (component.childComponent as JComboBox<*>).editor.editorComponent
      (editorComponent as JTextField).document.addDocumentListener(object : DocumentAdapter() {
        override fun textChanged(event: DocumentEvent) {
          doUpdate()
        }
      })

      component.comboBox.addActionListener {
        doUpdate()
      }

      return checkerRunnable
    }

    /**
     * Adds the connection status field and a checker that tests the selected SSH configuration; a
     * change in the combo's data runs onTextChange and then the check, unless a reset is in
     * progress.
     */
    private fun addConnectionChecker(status: SimpleColoredComponent,
                                     component: SshConfigComboBox,
                                     bag: GridBag,
                                     onTextChange: () -> Unit = {}) : Runnable {
      add(status, bag.insets(0, -1, -1, -1))

      val runnable = addChecker(object : Checker<SshConfig?> {
        override fun prepareState(): SshConfig? = getSelectedSshConfig()

        override fun check(state: SshConfig?, indicator: ProgressIndicator) {
          CPPToolchainsUIUtils.checkConnection(state, status, indicator)
        }
      }) { status.icon = it }
      component.setDataListener(Runnable {
        if (!myUpdating) {
          onTextChange()
          runnable.run()
        }
      })

      return runnable
    }

    /**
     * The label's click handler is registered once and reads hyperlinkListener at click time. Each
     * check replaces it with whatever checkCMakeTools returns, and a null return makes clicks do
     * nothing.
     */
    private fun addCMakeToolsChecker(cmakeToolsCheckLabel: HyperlinkLabel): Runnable {
      var hyperlinkListener: (() -> Unit)? = null
      cmakeToolsCheckLabel.addHyperlinkListener { hyperlinkListener?.invoke() }
      return addChecker(object : Checker<CPPToolSet> {
        override fun prepareState(): CPPToolSet = toolSet

        override fun check(state: CPPToolSet, indicator: ProgressIndicator) {
          hyperlinkListener = CPPToolchainsUIUtils.checkCMakeTools(state, cmakeToolsCheckLabel, indicator)
        }
      }) { cmakeToolsCheckLabel.setIcon(it) }
    }

    /**
     * Each checker gets its own pooled Alarm and progress indicator. A run from a hidden editor
     * queues itself and returns. Otherwise the previous indicator is cancelled, a new one is
     * installed, a spinner is shown, the state is read on the calling thread and the check is
     * scheduled on the pool with no delay. The returned runnable is also added to myAllCheckers.
     */
    private fun <StateT> addChecker(checker: Checker<StateT>, setProgressIcon: (Icon) -> Unit): Runnable {
      val alarm = Alarm(Alarm.ThreadToUse.POOLED_THREAD, this)

      var currentIndicator = AbstractProgressIndicatorBase()
      // The hook reads currentIndicator when the editor is disposed, so it cancels whichever
      // indicator is current at that time.
      Disposer.register(this, Disposable { currentIndicator.cancel() })

      val runnable = object : Runnable {
        override fun run() {
          // Checks of a panel that is not shown are postponed until it gets selected
          if (this@ToolchainPanel != selectedToolchainPanel) {
            myPendingCheckers.add(this)
            return
          }
          myPendingCheckers.remove(this)

          currentIndicator.cancel()
          val indicator = AbstractProgressIndicatorBase()
          currentIndicator = indicator

          setProgressIcon(AnimatedIcon.Default.INSTANCE)
          // The state is read before scheduling, on the calling thread, because it comes from
          // Swing components; the pooled check only receives the value.
          val state = checker.prepareState()
          // Drops a check that is queued but not yet started; one that is already running was told
          // to stop through its cancelled indicator above.
          alarm.cancelAllRequests()
          alarm.addRequest({ checker.check(state, indicator) }, 0)
        }
      }
      myAllCheckers.add(runnable)
      return runnable
    }

    private val selectedToolSetPath: String? get() = getSelectedComboBoxPathValue(myToolSetPath)

    /**
     * The bundled item gives (true, null). Otherwise the entered path gives (false, path), and
     * with no path the whole value is null.
     */
    private val selectedCMake: SelectedCMake?
      get() = if (myCMake.comboBox.selectedItem == BUNDLED_CMAKE_ITEM)
        SelectedCMake(true, null)
      else
        getSelectedComboBoxPathValue(myCMake)?.let { SelectedCMake(false, it) }

    private val selectedCMakeMakePath: String? get() = getSelectedComboBoxPathValue(myCMakeMake)

    private val selectedCMakeCCompilerPath: String? get() = getSelectedComboBoxPathValue(myCMakeCCompiler)

    private val selectedCMakeCXXCompilerPath: String? get() = getSelectedComboBoxPathValue(myCMakeCXXCompiler)

    /**
     * Both bundled items are matched by equality; anything else, including a typed path or a null
     * selection, becomes a custom GDB with the editor's path, which may be null.
     */
    private val selectedDebugger: CPPDebugger
      get() {
        val selectedItem = myDebugger.comboBox.selectedItem
        return when {
          selectedItem == BUNDLED_LLDB_ITEM -> CPPDebugger.bundledLldb()
          selectedItem == BUNDLED_GDB_ITEM -> CPPDebugger.bundledGdb()
          else -> CPPDebugger.customGdb(getSelectedComboBoxPathValue(myDebugger))
        }
      }

    /**
     * Returns true as soon as any field differs. Paths are compared with FileUtil.pathsEqual.
     * CMake is compared only by path, so bundled CMake and a stored null path count as equal. The
     * debugger is ignored when the stored toolchain's tool set disables debugging.
     */
    fun isModified(toolchain: CPPToolchains.Toolchain): Boolean {
      return !(toolchain.name == effectiveToolchainName
               && toolchain.toolSetKind == myToolSetKind
               && FileUtil.pathsEqual(toolchain.toolSetPath, selectedToolSetPath)
               && !myToolSetOptions.isModified(toolchain.toolSetOptions)
               && Objects.equals(toolchain.hostData, mySshCredentialsComponent.hostData)
               && FileUtil.pathsEqual(toolchain.customCMakePath, selectedCMake?.path)
               && FileUtil.pathsEqual(toolchain.customMakeToolPath, selectedCMakeMakePath)
               && FileUtil.pathsEqual(toolchain.customCCompilerPath, selectedCMakeCCompilerPath)
               && FileUtil.pathsEqual(toolchain.customCXXCompilerPath, selectedCMakeCXXCompilerPath)
               && (toolchain.toolSet.isDebugSupportDisabled() != null || toolchain.debugger == selectedDebugger))
    }

    /**
     * Writes every field into the toolchain. Non-remote kinds pass null as the new host data to
     * HostData.updateHostData, along with the previous host data, the name and the save flag. Only
     * when saving is the result stored back in the SSH component.
     */
    fun apply(toolchain: CPPToolchains.Toolchain, save: Boolean = false) {
      toolchain.name = effectiveToolchainName
      toolchain.toolSetKind = myToolSetKind
      toolchain.toolSetPath = selectedToolSetPath

      toolchain.toolSetOptions = selectedToolSetOptions

      toolchain.customCMakePath = selectedCMake?.path
      val hostData = mySshCredentialsComponent.hostData
      val newHostData = if (!isRemoteMode()) null else hostData
      val actualHostData = HostData.updateHostData(newHostData, hostData, effectiveToolchainName, save)
      toolchain.hostData = actualHostData
      if (save) {
        mySshCredentialsComponent.hostData = actualHostData
      }

      toolchain.customMakeToolPath = selectedCMakeMakePath
      toolchain.customCCompilerPath = selectedCMakeCCompilerPath
      toolchain.customCXXCompilerPath = selectedCMakeCXXCompilerPath

      toolchain.debugger = selectedDebugger
    }

    /**
     * originalToolchainName is set before the fields are filled, and myUpdating mutes listeners
     * while doReset runs. In finally, the flag is cleared first, because
     * updateComponentsOnToolSetChange does nothing while it is set. The tool set list is then
     * refreshed, and debuggers plus all checks are updated once.
     */
    fun reset(toolchain: CPPToolchains.Toolchain, newToolchain: Boolean = false) {
      try {
        originalToolchainName = toolchain.name
        myUpdating = true
        doReset(toolchain)
      }
      finally {
        myUpdating = false

        updateToolSetsList(if (newToolchain) UpdateKind.WHEN_NO_SELECTION else UpdateKind.DO_NOT_UPDATE)
        updateComponentsOnToolSetChange()
      }
    }

    /**
     * With no suggestions the model holds a single empty entry; otherwise an empty entry comes
     * first, followed by the suggestions, so [p1, p2] becomes ["", p1, p2]. The given value is
     * then written into the editor, whether or not it appears in the list.
     */
    private fun resetCMakeToolComboBox(cb: ComboboxWithBrowseButton, optValues: List<String>?, value: String?) {
      if (optValues == null || optValues.isEmpty()) {
        cb.comboBox.model = CollectionComboBoxModel(listOf(""))
        cb.comboBox.renderer = SimpleListCellRenderer.create<String>("") { it }
      }
      else {
        cb.comboBox.renderer = SimpleListCellRenderer.create<String> { label, item, _ -> label.text = item }
        cb.comboBox.model = CollectionComboBoxModel(listOf("") + optValues)
      }
      setSelectedComboBoxValue(cb, value)
    }

    /**
     * Fills name, path, options and SSH data first, then the CMake and debugger models, and
     * finally make and the compiler combos, which may later be refilled by MSVC detection.
     */
    private fun doReset(toolchain: CPPToolchains.Toolchain) {
      setToolchainName(toolchain.name)
      setSelectedComboBoxValue(myToolSetPath, toolchain.toolSetPath)
      myToolSetOptions.reset(toolchain.toolSetOptions)
      mySshCredentialsComponent.hostData = toolchain.hostData
      // Reloads the combo, preselecting the SSH configuration whose presentable id matches the
      // stored host data, if there is one.
      mySshCredentialsComponent.combo.reload(toolchain.hostData?.sshConfig?.createPresentableId(), SshConfigConfigurable.Visibility.App)

      resetCMakeModel(toolchain)

      val toolSet = toolchain.toolSet
      resetDebuggersModel(toolSet, toolchain.debugger)

      // Make never has suggestions, so only the stored path is shown.
      resetCMakeToolComboBox(myCMakeMake, null, toolchain.customMakeToolPath)

      // For MSVC without detected compilers, detection runs on a pooled thread 300 ms later. Its
      // EDT step refills the compiler combos only if the editor is still alive and the path still
      // matches the one captured here, and it keeps whatever compiler values are entered by then.
      if (toolchain.toolSetKind == CPPToolSet.Kind.MSVC && toolchain.customAutodetectedCCompilerPaths == null) {
        val currentToolSetPath = getSelectedComboBoxPathValue(myToolSetPath)

        // Compiler detection may be slow, so it runs on a pooled thread
        val alarm = Alarm(Alarm.ThreadToUse.POOLED_THREAD, this)
        alarm.addRequest({
          toolchain.detectCustomCompilerPaths(currentToolSetPath)
          ApplicationManager.getApplication().invokeLater {
            if (!isDisposed && currentToolSetPath == selectedToolSetPath) {
              resetCMakeToolComboBox(myCMakeCCompiler, toolchain.customAutodetectedCCompilerPaths, selectedCMakeCCompilerPath)
              resetCMakeToolComboBox(myCMakeCXXCompiler, toolchain.customAutodetectedCXXCompilerPaths, selectedCMakeCXXCompilerPath)
            }
          }
        }, 300)
      }

      // These run right away with whatever detected lists exist now, which for pending MSVC
      // detection means a single empty entry.
      resetCMakeToolComboBox(myCMakeCCompiler, toolchain.customAutodetectedCCompilerPaths, toolchain.customCCompilerPath)
      resetCMakeToolComboBox(myCMakeCXXCompiler, toolchain.customAutodetectedCXXCompilerPaths, toolchain.customCXXCompilerPath)
    }

    /**
     * Items are added in this order: bundled (if supported), the remote default path, the stored
     * custom path, and the custom entry. The selection prefers the stored path, then bundled, then
     * the first item. A remote toolchain without bundled support or a stored path gets
     * [/usr/bin/cmake, Custom] and selects /usr/bin/cmake.
     */
    private fun resetCMakeModel(toolchain: CPPToolchains.Toolchain) {
      val items = ArrayList<Any>()
      val bundledCMakeItem = if (toolchain.supportsBundledCMake()) BUNDLED_CMAKE_ITEM else null

      bundledCMakeItem?.let(items::add)

      if (isRemoteMode()) {
        items.add(DEFAULT_REMOTE_CMAKE_PATH)
      }

      val customCMake = toolchain.customCMakePath?.let(::File)
      customCMake?.let(items::add)

      items.add(CUSTOM_CMAKE_ITEM)

      myCMakeModel.reset(items)
      myCMake.comboBox.selectedItem = customCMake ?: bundledCMakeItem ?: items.firstOrNull()
    }

    /**
     * Local toolchains may offer the bundled debuggers, and remote ones offer /usr/bin/gdb. If
     * custom GDB is supported, the stored executable, the tool set's GDB and the custom entry are
     * added. The stored debugger is reselected only if the tool set still supports its kind.
     * Otherwise a remote toolchain falls back to /usr/bin/gdb and a local one to its first item;
     * for example, a stored custom GDB on a tool set without custom support selects bundled GDB
     * when that is offered.
     */
    private fun resetDebuggersModel(toolSet: CPPToolSet, debugger: CPPDebugger) {
      val items = ArrayList<Any>()
      val isLocalToolchain = !isRemoteMode()

      if (isLocalToolchain && toolSet.supportsDebugger(CPPDebugger.Kind.BUNDLED_GDB)) {
        items.add(BUNDLED_GDB_ITEM)
      }

      if (isLocalToolchain && toolSet.supportsDebugger(CPPDebugger.Kind.BUNDLED_LLDB)) {
        items.add(BUNDLED_LLDB_ITEM)
      }

      if(isRemoteMode()) {
        items.add(DEFAULT_REMOTE_GDB_PATH)
      }

      if (toolSet.supportsDebugger(CPPDebugger.Kind.CUSTOM_GDB)) {
        debugger.gdbExecutable?.let(items::add)
        toolSet.gdbPath?.let(items::add)

        if(isRemoteMode()) {
          mySystemGdbFromPath?.let(items::add)
        }

        items.add(CUSTOM_GDB_ITEM)
      }

      myDebuggersModel.reset(items)

      myDebuggersModel.selectedItem = when {
        debugger.kind == CPPDebugger.Kind.BUNDLED_GDB && toolSet.supportsDebugger(CPPDebugger.Kind.BUNDLED_GDB) -> {
          BUNDLED_GDB_ITEM
        }

        debugger.kind == CPPDebugger.Kind.BUNDLED_LLDB && toolSet.supportsDebugger(CPPDebugger.Kind.BUNDLED_LLDB) -> {
          BUNDLED_LLDB_ITEM
        }

        debugger.kind == CPPDebugger.Kind.CUSTOM_GDB && toolSet.supportsDebugger(CPPDebugger.Kind.CUSTOM_GDB) -> {
          debugger.gdbExecutable
        }

        isRemoteMode() -> {
          DEFAULT_REMOTE_GDB_PATH
        }

        else -> {
          items.firstOrNull()
        }
      }
    }

    /**
     * Skipped during a reset; otherwise rebuilds the debugger list for the current tool set and
     * reruns every check.
     */
    private fun updateComponentsOnToolSetChange() {
      if (myUpdating) return

      updateDebuggersModelOnToolSetChange()
      runChecks()
    }

    private fun initializeComponentBrowseListeners(isRemote: Boolean) {
      // For CMake and the debugger, a chosen file is added to the model and selected; both use
      // editable=false, unlike make and the compilers, which only get the browse dialog.
      addBrowseListener(isRemote, myCMake, { ToolchainsBundle.message("cmake") }, true,
                        CMakeExecutableTool.ToolKind.CMAKE.getOSExecutableName(), false) { file ->
        myCMakeModel.add(file)
        myCMake.comboBox.selectedItem = file
      }
      addBrowseListener(isRemote, myDebugger, { ToolchainsBundle.message("cpp.toolchains.debugger") }, true,
                        editable = false) { file ->
        myDebuggersModel.add(file)
        myDebugger.comboBox.selectedItem = file
      }
      addBrowseListener(isRemote, myCMakeMake, { ToolchainsBundle.message("make") }, true)
      addBrowseListener(isRemote, myCMakeCCompiler, { ToolchainsBundle.message("cpp.toolchains.c.compiler") }, true)
      addBrowseListener(isRemote, myCMakeCXXCompiler, { ToolchainsBundle.message("cpp.toolchains.cpp.compiler") }, true)
    }

    private fun initializeRemoteComponents(isRemote: Boolean) {
      // Remote kinds show the SSH row and lock both the editor and the browse button of the tool
      // set path.
      mySshCredentialsComponent.setVisible(isRemote)
      (myToolSetPath.comboBox.editor.editorComponent as JBTextField).isEditable = !isRemote
      myToolSetPath.button.isEnabled = !isRemote
    }

    private fun updateDebuggersModelOnToolSetChange() {
      // The current selection is passed as the debugger to keep, so a still-supported choice
      // survives a tool set change; if nothing ends up selected, item 0 is chosen.
      resetDebuggersModel(toolSet, selectedDebugger)

      if (myDebuggersModel.selectedItem == null)
        myDebuggersModel.selectedItem = myDebuggersModel.get(0)

      myDebuggersModel.update()
    }

    fun updateDebuggerModelSystemGdbFromPath(gdbFromPath: FileName) {
      // Adds the entry only for local kinds.
      if (!isRemoteMode()) {
        myDebuggersModel.add(gdbFromPath)
      }
    }

    fun setToolchainName(value: String) {
      myName.text = value
    }

    /**
     * Normalized on every read from the field's current text, so a blank field yields the same
     * placeholder name shown in the field.
     */
    val effectiveToolchainName: String
      get() = CPPToolchains.Toolchain.normalizeToolchainNameOrUnnamed(myName.text)
  }

  /**
   * Repaints the editor's list entry while suppressing the broadcast, and the finally block turns
   * broadcasting back on even if the model call throws.
   */
  private fun updateToolchainListDoNotFire(panel: ToolchainPanel) {
    try {
      myDoNotFireToolchainsChanged = true
      toolchainListModel.contentsChanged(panel)
    }
    finally {
      myDoNotFireToolchainsChanged = false
    }
  }
}
