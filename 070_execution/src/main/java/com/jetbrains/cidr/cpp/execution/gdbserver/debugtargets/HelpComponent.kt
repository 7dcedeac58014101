/*
 * Shows the `--help` output of an executable in a read-only HTML pane, and lets the user click or
 * select options there to insert them into an arguments field. notifyExecutableChanged records the
 * executable, work directory and environment, and then loadHelp shows what is cached for that
 * path. gatherHelp runs `exe --help` on the IO dispatcher, caches the result per path and repaints
 * on the UI thread. The cache keys also serve as the persisted history of paths, so the map is
 * synchronized and the fields the background job reads are volatile.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.util.ExecUtil
import com.intellij.ide.ui.customization.CustomizationUtil
import com.intellij.ide.ui.laf.darcula.ui.DarculaScrollPaneBorder
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.UI
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.observable.util.addFocusListener
import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBHtmlPane
import com.intellij.ui.components.JBLoadingPanel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.DslComponentProperty
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.ui.dsl.gridLayout.UnscaledGapsY
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.text.nullize
import com.intellij.util.ui.JBUI
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import java.awt.BorderLayout
import java.awt.Dimension
import java.util.Collections
import javax.swing.JComponent
import javax.swing.event.HyperlinkEvent
import javax.swing.text.JTextComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Timeout in milliseconds given to ExecUtil.execAndGetOutput for one help run.
 */
private const val MAX_HELP_RUN_TIMEOUT: Int = 15000

class HelpComponent(private val project: Project, private val coroutineScope: CoroutineScope, disposable: Disposable) {

    /**
     * Keyed by executable path. A null value means help was never fetched; otherwise the pair
     * holds the success flag and the HTML to show. The IO coroutine writes to it, and iterating
     * its keys needs the explicit synchronized blocks below.
     */
    private val gdbServersHelpLRU: MutableMap<String, Pair<Boolean, String>?> =
        Collections.synchronizedMap(GdbServersHelpLRU<String, Pair<Boolean, String>?>())

    /**
     * workDir, exePath and env are set on the UI thread and read by the background job in
     * gatherHelp.
     */
    @Volatile
    private var workDir: String? = null
    @Volatile
    private var exePath: String? = null
    @Volatile
    private var env: EnvironmentVariablesData? = null

    var argumentsEditor: JTextComponent? = null
    /**
     * True only while the pane shows help from a successful run. It decides whether a link click
     * inserts text or refetches, and whether gatherHelpIfNeeded runs.
     */
    private var helpLoaded: Boolean = false
    private fun getInitialText() = CLionExecutionBundle.message("helpcomponent.initial.html")

    private val loadingPanel: JBLoadingPanel = LoadingPanel(disposable, this, BorderLayout())
    private val editor: HelpEditorPane = HelpEditorPane()
    val component: JComponent = panel {
        row {
            customize(UnscaledGapsY(top = 6))

            cell(loadingPanel)
                .align(Align.FILL)
                .resizableColumn()
                .applyToComponent {
                    minimumSize = Dimension(10, 10)

                    val scrollPane = JBScrollPane(editor).apply { preferredSize = Dimension(100, 100) }
                    val border = scrollPane.border
                    if (border is DarculaScrollPaneBorder) {
                        val lookalikeDarculaScrollPaneBorder = TextAreaLookalikeDarculaScrollPaneBorder()
                        scrollPane.border = lookalikeDarculaScrollPaneBorder
                        putClientProperty(DslComponentProperty.VISUAL_PADDINGS, UnscaledGaps(lookalikeDarculaScrollPaneBorder.unscaledVisualPadding))
                    }

                    editor.addFocusListener(disposable, ScrollPaneFocusListener(scrollPane))
                    add(scrollPane, BorderLayout.CENTER)
                }

            resizableRow()
        }
    }

    init {
        // Restored paths get null values, so they appear in the history but their help is fetched
        // again.
        PropertiesComponent.getInstance().getList(GDBSERVERS_PERSISTENCE_KEY)?.forEach {
            if (!it.isNullOrEmpty()) {
                gdbServersHelpLRU.put(it, null)
            }
        }
    }

    /**
     * Must run on the UI thread because it ends in loadHelp. putIfAbsent keeps help already cached
     * for a known path. The persisted list is rewritten from all keys on each non-blank path.
     */
    fun notifyExecutableChanged(newExe: String, newWorkDir: String, newEnv: EnvironmentVariablesData): String {
        this.workDir = newWorkDir
        if (newExe.isNotBlank()) {
            gdbServersHelpLRU.putIfAbsent(newExe, null)
            PropertiesComponent.getInstance().setList(
                GDBSERVERS_PERSISTENCE_KEY,
                synchronized(gdbServersHelpLRU) { gdbServersHelpLRU.keys.toList() }
            )
        }
        this.exePath = newExe
        this.env = newEnv
        loadHelp()
        return newExe
    }

    val historyProvider: () -> List<String>
        get() = { synchronized(gdbServersHelpLRU) { gdbServersHelpLRU.keys.toList() } }

    @RequiresEdt
    private fun loadHelp() {
        val helpData = exePath?.let { gdbServersHelpLRU[it] }
        // While a fetch is running the pane stays empty behind the loading indicator.
        if (exePath.isNullOrBlank() || loadingPanel.isLoading) {
            editor.text = ""
            helpLoaded = false
        } else {
            if (helpData == null) {
                editor.text = getInitialText()
                helpLoaded = false
            } else {
                editor.text = helpData.second
                // A cached error is shown but leaves helpLoaded false, so gatherHelpIfNeeded or a
                // link click retries it.
                helpLoaded = helpData.first
            }
        }
        editor.caretPosition = 0
    }

    @RequiresEdt
    fun gatherHelpIfNeeded() {
        if (!helpLoaded) {
            gatherHelp()
        }
    }

    fun gatherHelp() {
        // The path is snapshotted so the result is cached under the executable that actually ran,
        // even if notifyExecutableChanged runs meanwhile. The isLoading check stops a second
        // concurrent fetch.
        val currentExePath = exePath.nullize(true)
        if (currentExePath != null && !loadingPanel.isLoading) {
            editor.text = ""
            loadingPanel.startLoading()
            coroutineScope.launch(Dispatchers.IO) {
                val cmdLine = RunParametersHelper(project, currentExePath, "--help", workDir, env).expandedCommandLine()
                DebugTargetsCounterUsagesCollector.runHelpGdbServer(project, cmdLine)
                try {
                    val result = ExecUtil.execAndGetOutput(cmdLine, MAX_HELP_RUN_TIMEOUT)
                    gdbServersHelpLRU.put(currentExePath, true to helpToHtml(result.stdout + result.stderr))
                } catch (e: Throwable) {
                    val errorText = CLionExecutionBundle.message("helpcomponent.error.html", e.localizedMessage)
                    gdbServersHelpLRU.put(currentExePath, false to errorText)
                }
                // Switches back to the UI thread with the component's modality, so this also runs
                // while a modal dialog is open. stopLoading must come first, or loadHelp would
                // blank the text again.
                withContext(Dispatchers.UI + ModalityState.stateForComponent(component).asContextElement()) {
                    loadingPanel.stopLoading()
                    loadHelp()
                }
            }
        }
    }


    inner class HelpEditorPane : JBHtmlPane() {
        init {
            CustomizationUtil.installPopupHandler(this, "CLionDebugTargetHelpPopup", "popup")
            isEditable = false
            border = JBUI.Borders.empty(3, 5)
            background = JBColor.namedColor("TextArea.background")
            text = getInitialText()
            addHyperlinkListener { e ->
                if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) {
                    // Once real help is shown, a link's description is the text to insert. Before
                    // that, clicking a link starts a fetch.
                    if (helpLoaded) {
                        insertToGdbServerArgumentsLine(e.description)
                    } else {
                        gatherHelp()
                    }
                }
            }
        }

        fun gatherHelp() {
            this@HelpComponent.gatherHelp()
        }

        /**
         * Null means the selection touches an end of the text, so no space is needed there.
         */
        private fun shouldAddSpace(character: Char?): Boolean {
            return character?.isWhitespace() == false
        }

        fun insertToGdbServerArgumentsLine(text: String) {
            if (argumentsEditor == null) return
            // Example: inserting "-v" at the caret in "ab|cd" sees 'b' before and 'c' after, so "
            // -v " is inserted. At the very start, getOrNull(-1) yields null and no leading space
            // is added.
            val addSpaceBefore = shouldAddSpace(argumentsEditor!!.text.getOrNull(argumentsEditor!!.selectionStart - 1))
            val addSpaceAfter = shouldAddSpace(argumentsEditor!!.text.getOrNull(argumentsEditor!!.selectionEnd))
            argumentsEditor?.replaceSelection(
                when {
                    addSpaceBefore && addSpaceAfter -> " $text "
                    addSpaceBefore -> " $text"
                    addSpaceAfter -> "$text "
                    else -> text
                }
            )
            // keep the caret before the appended space
            if (addSpaceAfter) argumentsEditor?.caretPosition = argumentsEditor!!.selectionEnd - 1
            argumentsEditor?.requestFocus()
        }
    }
}
