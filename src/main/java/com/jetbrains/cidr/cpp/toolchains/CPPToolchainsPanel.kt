/*
 * Hosts the toolchain settings page: a list of per-toolchain editor panels on the left and the
 * selected panel's editor on the right. Edits stay in the panels until apply() writes them into
 * CPPToolchains inside a write action, and reset() rebuilds the panels from CPPToolchains. Any
 * add, remove or change in the list model publishes a snapshot of all toolchains on the
 * CPPToolchainsConfigurable topic, except during in-place name refreshes, which publish a rename
 * instead. A background scan started at construction finds installations or a system gdb and feeds
 * them to the panels on the EDT, unless the panel is disposed first.
 */
package com.jetbrains.cidr.cpp.toolchains

import com.intellij.execution.configurations.PathEnvironmentVariableUtil
import com.intellij.icons.AllIcons
import com.intellij.ide.DataManager
import com.intellij.ide.IdeBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionToolbarPosition
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationActivationListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Pair
import com.intellij.openapi.wm.IdeFrame
import com.intellij.ui.AnActionButton
import com.intellij.ui.CommonActionsPanel
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.JBSplitter
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.SideBorder
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.util.Alarm
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.StatusText
import com.jetbrains.cidr.FileName
import com.jetbrains.cidr.cpp.checkDuplicatingToolchainNames
import com.jetbrains.cidr.cpp.deduplicateNames
import com.jetbrains.cidr.cpp.suggestNextName
import com.jetbrains.cidr.cpp.DetailsEditorHelper
import com.jetbrains.cidr.cpp.ToolchainsBundle
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains.Toolchain
import com.jetbrains.cidr.cpp.toolchains.ui.ToolchainPanel
import com.intellij.util.system.OS
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Font
import javax.swing.JPanel
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener
import kotlin.jvm.internal.Ref
import kotlin.math.max

/**
 * Registers itself under parentDisposable, so disposing the parent cancels the background scan and
 * ends the activation subscription made on this panel.
 */
class CPPToolchainsPanel(parentDisposable: Disposable, preselectedToolchain: Int) : JPanel(BorderLayout()), Disposable {

    companion object {
        val os: OS = OS.CURRENT
        /**
         * A blank Toolchain for the current OS, filled either by a panel's apply() or by setting a
         * tool set kind.
         */
        fun createTemplateToolchain() = Toolchain(os)
    }

    /**
     * Set on application deactivation and cleared on the next activation, so checks rerun at most
     * once per deactivation.
     */
    private var myAutoRecheck = false
    private var myDeactivatedTime = 0L
    /**
     * While true, list model events do not publish toolchainsChanged; only
     * updateToolchainListDoNotFire sets it.
     */
    private var myDoNotFireToolchainsChanged: Boolean = false

    private val mySplitter: JBSplitter = OnePixelSplitter(false, 0.2f)
    internal val myToolchainList: JBList<ToolchainPanel>
    internal val myToolchainListModel = ListModelWithDnD<ToolchainPanel>()
    internal val myToolchainEditorHelper: DetailsEditorHelper
    private val myEmptyToolchainEditor: JBPanelWithEmptyText

    /**
     * Stays null until the Windows scan posts its result; panels created before then get null and
     * are refreshed later through updateToolSetsList.
     */
    internal var myToolSetInstallations: ToolSetInstallations? = null
    /**
     * Stays null until gdb is found on PATH on a non-Windows OS.
     */
    internal var mySystemGdbFromPath: FileName? = null

    init {
        Disposer.register(parentDisposable, this)

        mySplitter.splitterProportionKey = "CPPToolchains.toolchains"
        mySplitter.setHonorComponentsMinimumSize(true)
        add(mySplitter)

        myToolchainList = JBList<ToolchainPanel>(myToolchainListModel)
        myToolchainEditorHelper = DetailsEditorHelper(myToolchainList, myToolchainListModel, preselectedToolchain)
        myToolchainList.emptyText.text = ToolchainsBundle.message("cpp.toolchains.empty")
        myToolchainList.selectionMode = ListSelectionModel.SINGLE_SELECTION
        // The first entry is drawn bold and marked as default only when there are at least two
        // entries; a single toolchain gets no marker.
        myToolchainList.cellRenderer = SimpleListCellRenderer.create { label, value, index ->
            var name = value.effectiveToolchainName
            if (index == 0 && myToolchainList.model.size > 1) {
                // The default label is not appended when the name already equals the default name,
                // ignoring case, so it is never shown twice.
                if (!name.equals(Toolchain.getDefault(), ignoreCase = true))
                    name = name + " " + ToolchainsBundle.message("label.default")

                label.font = font.deriveFont(Font.BOLD)
            }

            label.text = name
            label.icon = value.toolSetIcon
        }

        myEmptyToolchainEditor = JBPanelWithEmptyText()
        myEmptyToolchainEditor.emptyText.text = ToolchainsBundle.message("cpp.toolchains.empty.description")

        // Each supported kind becomes a link in the empty editor's text: for kinds A and B the
        // appended pieces are " A", then ",", " B".
        val supportedToolSets = CPPToolSet.Kind.getSupportedOn(os)
        if (supportedToolSets.isNotEmpty()) {
            myEmptyToolchainEditor.emptyText.appendSecondaryText(ToolchainsBundle.message("status.text.you.can.add.new.toolchains"), StatusText.DEFAULT_ATTRIBUTES, null)

            supportedToolSets.forEachIndexed { index, eachToolSetKind ->
                if (index > 0) {
                    myEmptyToolchainEditor.emptyText.appendSecondaryText(",", StatusText.DEFAULT_ATTRIBUTES, null)
                }
                myEmptyToolchainEditor.emptyText.appendSecondaryText(" ", StatusText.DEFAULT_ATTRIBUTES, null)
                myEmptyToolchainEditor.emptyText.appendSecondaryText(eachToolSetKind.displayName, SimpleTextAttributes.LINK_ATTRIBUTES) {
                    val toolchain = createTemplateToolchain()
                    toolchain.toolSetKind = eachToolSetKind
                    // true marks it as new, so addToolchain replaces its name with one generated
                    // from the kind.
                    addToolchain(toolchain, true)
                }
            }
        }
        // The Swing-thread alarm is tied to this panel, so pending editor swaps are dropped once
        // it is disposed.
        val updateSelectedToolchainAlarm = Alarm(Alarm.ThreadToUse.SWING_THREAD, this)
        myToolchainList.addListSelectionListener { e ->
            if (e.valueIsAdjusting)
                return@addListSelectionListener

            // Cancelling first means a burst of selection changes within 300 ms swaps the editor
            // only once, to whatever is selected when the delay ends.
            updateSelectedToolchainAlarm.cancelAllRequests()
            updateSelectedToolchainAlarm.addRequest({
                                                        val index = myToolchainList.selectedIndex
                                                        if (index >= 0) {
                                                            val previous = mySplitter.secondComponent as? ToolchainPanel
                                                            // The outgoing panel is told it was deselected
                                                            // before the incoming one replaces it and is told it
                                                            // was selected.
                                                            previous?.onDeselected()
                                                            val selected = myToolchainListModel.getElementAt(index)
                                                            mySplitter.secondComponent = selected
                                                            selected.onSelected()
                                                        } else
                                                            mySplitter.secondComponent = myEmptyToolchainEditor
                                                    }, 300)
        }

        val addActionGroup = ToolchainActionGroup()
        // Offers one add action per tool set kind supported on this OS, in the same order as the
        // links in the empty editor.
        for (toolSetKind in CPPToolSet.Kind.getSupportedOn(os)) {
            addActionGroup.add(AddToolchainAction(this, toolSetKind))
        }

        val addAction: (AnActionButton) -> Unit = { button ->
            JBPopupFactory.getInstance()
                .createActionGroupPopup(null, addActionGroup, DataManager.getInstance().getDataContext(button.contextComponent),
                                        JBPopupFactory.ActionSelectionAid.SPEEDSEARCH, false)
                .show(button.preferredPopupPoint)
        }

        // Removes only the selected row, as a one-element range.
        val removeAction: () -> Unit = {
            myToolchainEditorHelper.restoreSelectionAfter {
                val index = myToolchainList.selectedIndex
                removeToolchainEditors(index, index)
            }
        }

        val copyAction: () -> Unit = {
            val selected = myToolchainList.selectedValue
            if (selected != null) {
                // The copy takes the selected editor's current, possibly unsaved, values, and
                // passes false so its name is kept as the base for suggestNextName.
                val toolchain = createTemplateToolchain()
                selected.apply(toolchain)
                addToolchain(toolchain, false)
            }
        }
        val copyButton = object : ToolbarDecorator.ElementActionButton(IdeBundle.message("button.copy"), AllIcons.Actions.Copy) {
            override fun isDumbAware(): Boolean {
                return true
            }

            override fun actionPerformed(e: AnActionEvent) {
                copyAction.invoke()
            }

            override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
        }

        mySplitter.firstComponent = ToolbarDecorator.createDecorator(myToolchainList)
            .setToolbarPosition(ActionToolbarPosition.TOP)
            .setPanelBorder(JBUI.Borders.empty())
            .setScrollPaneBorder(IdeBorderFactory.createBorder(SideBorder.BOTTOM or SideBorder.TOP or SideBorder.LEFT))
            .setAddAction { addAction.invoke(it) }
            .setRemoveAction { removeAction.invoke() }
            .addExtraAction(copyButton)
            .setMinimumSize(myToolchainList.getPreferredSize())
            .setButtonComparator(CommonActionsPanel.Buttons.ADD.text, CommonActionsPanel.Buttons.REMOVE.text, copyButton.templatePresentation.text)
            .createPanel()
        mySplitter.secondComponent = myEmptyToolchainEditor
        // Every structural or content change of the list, including additions made by reset and
        // addToolchain, republishes the full toolchain snapshot.
        myToolchainListModel.addListDataListener(object : ListDataListener {
            override fun intervalAdded(e: ListDataEvent) {
                fireToolchainsChanged()
            }

            override fun intervalRemoved(e: ListDataEvent) {
                fireToolchainsChanged()
            }

            override fun contentsChanged(e: ListDataEvent) {
                fireToolchainsChanged()
            }
        })

        // Started last, after the list and editors exist, so posted results always find the model
        // in place.
        loadToolSetInstallations()
    }

    /**
     * Initialized after the init block runs, so it must not be used by code that runs
     * synchronously during construction; the add links only use it later, when clicked.
     */
    private val toolchainNameChangeListener = { applyingPanel: ToolchainPanel ->
        val index = myToolchainListModel.getElementIndex(applyingPanel)
        if (index >= 0) {
            // Publishes the new name together with the editor's list position; an editor no longer
            // in the model publishes nothing but is still refreshed.
            ApplicationManager.getApplication().messageBus
                .syncPublisher(CPPToolchainsConfigurable.TOPIC)
                .toolchainRenamed(index, applyingPanel.effectiveToolchainName)
        }
        updateToolchainListDoNotFire(applyingPanel)
    }

    /**
     * Repaints one row after a rename without triggering a full toolchainsChanged; the finally
     * block resets the flag even if the model call throws.
     */
    internal fun updateToolchainListDoNotFire(applyingPanel: ToolchainPanel) {
        try {
            myDoNotFireToolchainsChanged = true
            myToolchainListModel.contentsChanged(applyingPanel)
        } finally {
            myDoNotFireToolchainsChanged = false
        }
    }

    /**
     * Names are checked against all current names, so a copy of "GCC" ends up with whatever
     * suggestNextName returns for "GCC" when that name is taken.
     */
    fun addToolchain(toolchain: Toolchain, newToolchain: Boolean) {
        myToolchainEditorHelper.restoreSelectionAfter {
            var name = toolchain.name
            if (newToolchain) {
                name = Toolchain.generateToolchainName(toolchain.toolSetKind)
            }
            toolchain.name = suggestNextName(name, allToolchainNames())

            ToolchainPanel(this, toolchain.toolSetKind, myToolSetInstallations, mySystemGdbFromPath, toolchainNameChangeListener).also {
                it.reset(toolchain, newToolchain)
                myToolchainListModel.add(it)
                // Selecting the new row also shows its editor through the delayed selection
                // listener.
                myToolchainList.selectedIndex = myToolchainListModel.getElementIndex(it)
            }
        }
    }

    fun selectToolchain(toolchainName: String?) {
        if (toolchainName == null) {
            myToolchainList.selectedIndex = 0
        }

        // An unknown name, or null, selects the first row; with an empty list this sets index 0 on
        // an empty list.
        val index = myToolchainListModel.items.indexOfFirst { it.effectiveToolchainName == toolchainName }
        myToolchainList.selectedIndex = if (index == -1) 0 else index
    }

    override fun getMinimumSize(): Dimension {
        val minimumSize = super.getMinimumSize()
        // Keeps the page at least 650 scaled pixels wide so the editor side is not squeezed.
        minimumSize.width = max(minimumSize.width, JBUI.scale(650))
        return minimumSize
    }

    // This method is called before myToolchainListModel and myEmptyToolchainEditor instantiated
    @Suppress("UNNECESSARY_SAFE_CALL")
    override fun updateUI() {
        super.updateUI()
        // Pushes look-and-feel changes to all editor panels, including those not currently shown
        // in the splitter.
        myToolchainListModel?.items?.forEach(SwingUtilities::updateComponentTreeUI)
        myEmptyToolchainEditor?.let(SwingUtilities::updateComponentTreeUI)
    }

    /**
     * Editors in list order; index 0 is the toolchain rendered as default.
     */
    val toolchainEditors: List<ToolchainPanel>
        get() = myToolchainListModel.items

    /**
     * The editor shown on the right, or null while the placeholder is shown.
     */
    internal val selectedToolchainPanel: ToolchainPanel?
        get() = mySplitter.secondComponent as? ToolchainPanel

    fun isModified(toolchains: CPPToolchains): Boolean {
        val originalToolchains = toolchains.toolchains
        // A different count is enough to report a change without comparing contents.
        if (myToolchainListModel.size != originalToolchains.size) return true

        for (index in 0 until myToolchainListModel.size) {
            // Compared by position, so swapping two toolchains counts as modified when the panels
            // differ from the stored toolchain at their new index.
            val modified = myToolchainListModel.getElementAt(index).isModified(originalToolchains[index])
            if (modified)
                return true
        }

        return false
    }

    @Throws(ConfigurationException::class)
    fun apply(toolchains: CPPToolchains, autoFixDuplicatingNames: Boolean = false) {
        // Names are read from the editors, so unsaved renames take part in the duplicate check.
        val allNames = allToolchainNames()
        if (autoFixDuplicatingNames) {
            val appliedNames = deduplicateNames(allNames)
            val items = myToolchainListModel.items
            // deduplicateNames is expected to return one name per input in the same order, since
            // zip pairs them with editors by position.
            items.zip(appliedNames).forEach { (editor, name) ->
                editor.setToolchainName(name)
            }
        }
        else {
            // Without auto-fix, duplicate names are left to checkDuplicatingToolchainNames, which
            // happens before anything is written.
            checkDuplicatingToolchainNames(allNames)
        }

        myToolchainEditorHelper.restoreSelectionAfter {
            val originalToolchains = toolchains.toolchains
            // Editor i overwrites stored toolchain i; editors beyond the stored count get a fresh
            // Toolchain appended to toolchains.
            val doApply = {
                val editorList = myToolchainListModel.items
                editorList.forEachIndexed { i, editor ->
                    val toolchain = when (i) {
                        in originalToolchains.indices -> originalToolchains[i]
                        else                          -> Toolchain(os).also(toolchains::addToolchain)
                    }
                    editor.apply(toolchain, save = true)
                }

                // Remove unused toolchain
                for (i in originalToolchains.size - 1 downTo editorList.size) {
                    toolchains.removeToolchain(originalToolchains[i])
                }
            }
            // The toolchains take changes only between beginUpdate and endUpdate.
            ApplicationManager.getApplication().runWriteAction { toolchains.beginUpdate(); try { doApply() } finally { toolchains.endUpdate() } }
        }

        // Announced only after the write action has finished and endUpdate has run.
        ApplicationManager.getApplication().messageBus
            .syncPublisher(CPPToolchainsConfigurable.TOPIC)
            .toolchainsApplied()
    }

    /**
     * The renames default to empty, so plain list edits report a snapshot without renames.
     */
    private fun fireToolchainsChanged(renames: List<Pair<String, String?>> = emptyList()) {
        if (myDoNotFireToolchainsChanged) return

        val listener = ApplicationManager.getApplication().messageBus
            .syncPublisher(CPPToolchainsConfigurable.TOPIC)
        fireToolchainsChanged(listener, renames)
    }

    private fun fireToolchainsChanged(listener: CPPToolchainsConfigurable.Listener,
                                      renames: List<Pair<String, String?>> = emptyList()) {

        // Listeners receive fresh Toolchain objects built from the editors, never the stored ones,
        // so they cannot alter CPPToolchains through this event.
        val toolchains = ArrayList<Toolchain>(myToolchainListModel.size)
        myToolchainListModel.items.forEach { editor ->
            val t = createTemplateToolchain()
            editor.apply(t)
            toolchains.add(t)
        }

        listener.toolchainsChanged(toolchains, renames)
    }

    fun deliverCurrentToolchainChanges(listener: CPPToolchainsConfigurable.Listener) {
        // Delivers the current state to one listener only, with renames as pairs of original name
        // and current name.
        fireToolchainsChanged(listener, getToolchainRenames())
    }

    /**
     * For an editor first loaded as "GCC" and now named "GCC 2", this yields ("GCC", "GCC 2"), or
     * ("GCC 2", "GCC") when inverse is set; unrenamed editors are skipped.
     */
    private fun getToolchainRenames(resetOriginalNames: Boolean = false, inverse: Boolean = false): List<Pair<String, String?>> {
        return toolchainEditors.mapNotNull { editor ->
            val oldName = editor.originalToolchainName
            val newName = editor.effectiveToolchainName
            if (resetOriginalNames) {
                editor.originalToolchainName = newName
            }
            val renamed = newName != oldName
            when {
                !renamed    -> null
                inverse     -> Pair.create(newName, oldName)
                else        -> Pair.create(oldName, newName)
            }
        }
    }

    /**
     * Passing an editor leaves its own name out, so it is not counted as a duplicate of itself.
     */
    private fun allToolchainNames(excludeCurrentEditor: ToolchainPanel? = null): MutableList<String> {
        val toolchains = myToolchainListModel.items
        val result = toolchains.mapNotNull { editor ->
            val editorToolchain = editor.effectiveToolchainName
            if (editor == excludeCurrentEditor) null else editorToolchain
        }
        return result.toMutableList()
    }

    fun reset(toolchains: CPPToolchains) {
        myToolchainEditorHelper.restoreSelectionAfter {
            val originalToolchains = toolchains.toolchains
            // Computed before the editors are removed, because afterwards their original and
            // current names are gone; inverse pairs describe names reverting to the stored ones.
            val renamesInReset = getToolchainRenames(inverse = true)

            val previousListSize = myToolchainListModel.size
            if (previousListSize > 0) {
                // Clears every row, disposing each editor, before rebuilding from the stored
                // toolchains.
                removeToolchainEditors(0, previousListSize - 1)
            }

            originalToolchains.forEach { toolchain ->
                val panel = ToolchainPanel(this, toolchain.toolSetKind, myToolSetInstallations, mySystemGdbFromPath, toolchainNameChangeListener)
                panel.reset(toolchain)
                // Each add fires toolchainsChanged through the data listener, and the final call
                // below publishes once more with the reverting renames.
                myToolchainListModel.add(panel)
            }

            fireToolchainsChanged(renamesInReset)
        }
    }

    /**
     * Both bounds are inclusive; each editor is disposed before the model drops it.
     */
    fun removeToolchainEditors(from: Int, to: Int) {
        for (i in from..to) {
            Disposer.dispose(myToolchainListModel.getElementAt(i) as Disposable)
        }
        myToolchainListModel.removeRange(from, to)
    }

    override fun dispose() {
    }

    private fun loadToolSetInstallations() {
        // Set by the disposer callback below when this panel is disposed, and read from the worker
        // thread to stop scanning and skip posting.
        val canceled = Ref.BooleanRef()
        Disposer.register(this, Disposable { canceled.element = true })

        val executor = AppExecutorUtil.getAppExecutorService()
        executor.execute {
            // An optional system property, in milliseconds, delays the scan.
            Integer.getInteger("clion.emulate.slow.toolchains")?.let {
                Thread.sleep(it.toLong())
            }

            if (os == OS.Windows) {
                val installations = ToolSetInstallations()
                MSVC.processVisualStudioInstallations { installDir, _ ->
                    installations.msvc.add(installDir)
                    // Each callback returns false once cancelled, which the scan uses to stop
                    // early.
                    !canceled.element
                }
                MinGW.processMinGWInstallations { installDir, _ ->
                    installations.mingw.add(installDir)
                    !canceled.element
                }
                Cygwin.processCygwinInstallations { installDir, _ ->
                    installations.cygwin.add(installDir)
                    !canceled.element
                }
                installations.wsl.addAll(WSL.getDistributions())

                postOnEdt(canceled) {
                    myToolSetInstallations = installations
                    // Panels refresh their tool set choices with WHEN_NO_SELECTION.
                    myToolchainListModel.items.forEach { it.updateToolSetsList(installations, UpdateKind.WHEN_NO_SELECTION) }
                }
            } else {
                // If gdb is not found on PATH, nothing is posted and mySystemGdbFromPath stays
                // null.
                PathEnvironmentVariableUtil.findInPath(GDB.EXECUTABLE_NAME)?.let { gdbFromPath ->
                    postOnEdt(canceled) {
                        mySystemGdbFromPath = FileName(gdbFromPath)
                        myToolchainListModel.items.forEach { it.updateDebuggerModelSystemGdbFromPath(mySystemGdbFromPath!!) }
                    }
                }
            }
        }
    }

    /**
     * Checks the flag before posting and again on the EDT, since disposal can happen in between.
     */
    private fun postOnEdt(canceled: Ref.BooleanRef, block: () -> Unit) {
        if (!canceled.element) {
            SwingUtilities.invokeLater {
                if (!canceled.element) {
                    block()
                }
            }
        }
    }

    /**
     * The connection belongs to this panel, so the subscription ends when the panel is disposed.
     */
    fun autoRecheckWithApplication() {
        ApplicationManager.getApplication().messageBus
            .connect(this)
            .subscribe(ApplicationActivationListener.TOPIC, object : ApplicationActivationListener {
                override fun applicationActivated(ideFrame: IdeFrame) {
                    appActivated()
                }

                override fun applicationDeactivated(ideFrame: IdeFrame) {
                    appDeactivated()
                }
            })
    }

    private fun appDeactivated() {
        myAutoRecheck = true
        myDeactivatedTime = System.currentTimeMillis()
    }

    private fun appActivated() {
        if (myAutoRecheck) {
            myAutoRecheck = false
            // Deactivated at 10000 ms and activated at 12500 ms gives 2500 > 2000, so every editor
            // reruns its checks.
            if (System.currentTimeMillis() - myDeactivatedTime > 2000) { // recheck only after more than 2 seconds of inactivity
                myToolchainListModel.items.forEach { it.runChecks() }
            }
        }
    }

    /**
     * Passed to ToolchainPanel.updateToolSetsList; this panel uses only WHEN_NO_SELECTION.
     */
    enum class UpdateKind {
        DO_NOT_UPDATE,
        FORCE_UPDATE,
        WHEN_NO_SELECTION
    }
}
