/*
 * Shows a gdbserver executable's "--help" output in a read-only HTML pane inside a loading panel,
 * and caches each executable's result in a small LRU map whose keys are also saved as history.
 * notifyExecutableChanged records the new path and redraws from the cache through loadHelp.
 * gatherHelp runs the executable on the IO dispatcher, stores the result, then stops loading and
 * calls loadHelp again. After help has loaded, clicking a link inserts that option into
 * argumentsEditor; before that, a click starts gathering help.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.util.ExecUtil
import com.intellij.ide.ui.customization.CustomizationUtil
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.ui.components.JBLoadingPanel
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.text.nullize
import com.intellij.util.ui.HTMLEditorKitBuilder
import com.jetbrains.cidr.cpp.CLionExecutionBundle
import java.awt.BorderLayout
import java.awt.Dimension
import java.util.Collections
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener
import javax.swing.text.JTextComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HelpComponent(private val coroutineScope: CoroutineScope, disposable: Disposable) {
  private val outerPanel: JBLoadingPanel
  internal val editor: HelpEditorPane

  /**
   * Timeout in milliseconds for the "--help" run, passed to ExecUtil.execAndGetOutput.
   */
  internal val MAX_HELP_RUN_TIMEOUT: Int = 15_000
  /**
   * Volatile because the background run reads workDir while the UI thread may change it.
   */
  @Volatile internal var workDir: String? = null
  @Volatile private var exePath: String? = null

  var argumentsEditor: JTextComponent? = null

  // Access-ordered map that keeps only the most recently used gdbserver executables
  internal val gdbServersHelpLRU: MutableMap<String, Pair<Boolean, String>?> =
    Collections.synchronizedMap(object : LinkedHashMap<String, Pair<Boolean, String>?>(UTILITY_LRU_DEPTH, 0.3f, true) {
      // With access order on, this drops the least recently used executable once an insertion
      // pushes the size past UTILITY_LRU_DEPTH. A null value means help has not been gathered yet;
      // otherwise the pair holds a success flag and the HTML.
      override fun removeEldestEntry(eldest: Map.Entry<String, Pair<Boolean, String>?>): Boolean {
        return size > UTILITY_LRU_DEPTH
      }
    })

  /**
   * True only while the pane shows help that was gathered without error, so link clicks insert
   * options rather than start a run.
   */
  private var helpLoaded = false
  private val hyperlinkListener = HyperlinkListener { e ->
    if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) {
      if (helpLoaded) {
        var textToProcess = e.description

        val args = argumentsEditor

        if (args != null) {
          // A space is added before the option unless the selection starts at offset 0.
          if (args.selectionStart > 0) {
            textToProcess = " $textToProcess"
          }
          // The document's end position is one past its length, so this asks whether text follows
          // the selection: for "abc" the end offset is 4, and selectionEnd 3 gives 4 < 4, so no
          // trailing space is added.
          if (args.selectionEnd + 1 < args.document.endPosition.offset) {
            textToProcess = "$textToProcess "
          }
          args.replaceSelection(textToProcess)
          argumentsEditor?.requestFocus()
        }
      }
      else {
        gatherHelp()
      }
    }
  }

  init {
    val layout = BorderLayout()

    outerPanel = object : JBLoadingPanel(layout, disposable) {}
    editor = HelpEditorPane()

    outerPanel.minimumSize = Dimension(10, 10)

    outerPanel.add(JBScrollPane(editor).apply {
      preferredSize = Dimension(100, 100)
    }, BorderLayout.CENTER)

    editor.apply {
      text = initialText
      addHyperlinkListener(hyperlinkListener)
    }

    // Restores saved history as keys without help, so each entry shows the initial text until it
    // is gathered again.
    PropertiesComponent.getInstance().getList(GDBSERVERS_PERSISTENCE_KEY)?.forEach { key ->
      if (key.isNotEmpty()) {
        gdbServersHelpLRU[key] = null
      }
    }
  }

  val component: JComponent
    get() = outerPanel

  private val initialText: String
    get() = CLionExecutionBundle.message("helpcomponent.initial.html")

  fun notifyExecutableChanged(newExe: String, newWorkDir: String): String {
    workDir = newWorkDir
    if (newExe.isNotBlank()) {
      // putIfAbsent keeps help already cached for this path, and the keys are copied under the
      // map's lock because iterating a synchronized map is not atomic.
      gdbServersHelpLRU.putIfAbsent(newExe, null)
      PropertiesComponent.getInstance().setList(GDBSERVERS_PERSISTENCE_KEY, synchronized(gdbServersHelpLRU) { gdbServersHelpLRU.keys.toList() })
    }

    exePath = newExe

    loadHelp()
    return newExe
  }

  val historyProvider: () -> List<String>
    get() = { synchronized(gdbServersHelpLRU) { gdbServersHelpLRU.keys.toList() } }

  private fun loadHelp() {
    val currentPath = exePath
    val helpData = currentPath?.let { gdbServersHelpLRU[it] }

    // While a run is in progress, the pane stays blank.
    if (currentPath == null || currentPath.isBlank() || outerPanel.isLoading) {
      editor.text = ""
      helpLoaded = false
    }
    else if (helpData == null) {
      editor.text = initialText
      helpLoaded = false
    }
    else {
      editor.text = helpData.second
      helpLoaded = helpData.first
    }

    editor.caretPosition = 0
  }

  fun gatherHelp() {
    val currentExePath = exePath.nullize(true)

    // Skips blank paths and refuses to start a second run while one is loading.
    if (currentExePath == null || outerPanel.isLoading) {
      return
    }

    editor.text = ""
    outerPanel.startLoading()

    coroutineScope.launch {
      withContext(Dispatchers.IO) {
        val line = GeneralCommandLine().withExePath(currentExePath).withParameters("--help")
        workDir.nullize(true)?.let { line.withWorkDirectory(it) }

        val result = try {
          val output = ExecUtil.execAndGetOutput(line, MAX_HELP_RUN_TIMEOUT)
          // Output is marked successful even when the process exits with an error code, and stderr
          // is appended after stdout.
          true to (helpToHtml(output.stdout + output.stderr))
        }
        catch (e: Throwable) {
          // Failures are cached with false, so the next link click runs the command again.
          false to CLionExecutionBundle.message("helpcomponent.error.html", e.localizedMessage)
        }
        gdbServersHelpLRU[currentExePath] = result
      }

      outerPanel.stopLoading()

      loadHelp()
    }
  }

  inner class HelpEditorPane : JEditorPane() {
    init {
      CustomizationUtil.installPopupHandler(this, "CLionDebugTargetHelpPopup", ActionPlaces.POPUP)
      isEditable = false
      editorKit = HTMLEditorKitBuilder.simple()
    }

    /**
     * Lets holders of the pane start help gathering on the owning component.
     */
    fun gatherHelp() {
      this@HelpComponent.gatherHelp()
    }

    fun insertToGdbServerArgumentsLine(text: String) {
      argumentsEditor?.replaceSelection(text)
    }
  }
}
