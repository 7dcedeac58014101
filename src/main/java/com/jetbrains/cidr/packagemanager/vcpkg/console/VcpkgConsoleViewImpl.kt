/*
 * Shows vcpkg command output as a tab in the "Vcpkg" tool window and folds each command's output
 * under its echoed command line. printCommandLine writes a timestamped line carrying the marker
 * prefix, and updateFoldings rebuilds fold regions between consecutive marker lines, which
 * calcNextOccurrence then steps through. linkCommandLine records the document offset for an
 * execution id so restoreExecutionId can later expand that fold, scroll to it and select the tab.
 * Attaching a process adds listeners that toggle an error icon by exit code and refold on
 * termination. Tool window work is skipped in unit test mode.
 */
package com.jetbrains.cidr.packagemanager.vcpkg.console

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.impl.EditorHyperlinkSupport
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessTerminatedListener
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.icons.AllIcons
import com.intellij.ide.OccurenceNavigator
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.pom.Navigatable
import com.intellij.ui.content.Content
import com.intellij.ui.content.impl.ContentImpl
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.vcpkg.execution.ProcessCommandLineBuilder
import com.jetbrains.cidr.packagemanager.vcpkg.logger
import java.text.SimpleDateFormat
import java.util.Date

class VcpkgConsoleViewImpl(project: Project, val packageManager: VCPKGPackageManager) : ConsoleViewImpl(project, true) {
  companion object {
    /**
     * updateFoldings looks for this text anywhere in a line, so any output line containing it also
     * starts a new fold.
     */
    private const val CLION_VCPKG_CALL_STRING: String = "[CLion]: "
  }

  private val consoleName: String = PackageManagerBundle.message("toolwindow.name.console", packageManager.name)
  /**
   * Maps an execution id to the document length when linkCommandLine ran; it is read and written
   * only on the EDT, and a repeated id overwrites the earlier offset.
   */
  private val executionsOffsets = mutableMapOf<Long, Int>()
  /**
   * After each set, updates the console tab on the EDT: an error icon when true, no icon when
   * false; getConsole(false) creates the tab if it is missing.
   */
  private val isShowError = AtomicProperty(false).apply {
    afterChange { isError ->
      if (!ApplicationManager.getApplication().isUnitTestMode) {
        runInEdt {
          with(getConsole(false)) {
            if (isError) {
              putUserData(ToolWindow.SHOW_CONTENT_ICON, true)
              icon = AllIcons.General.BalloonError
            }
            else {
              putUserData(ToolWindow.SHOW_CONTENT_ICON, false)
              icon = null
            }
          }
        }
      }
    }
  }

  fun printCommandLine(s: String) {
    val now = Date()
    // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
    val dateFormat = SimpleDateFormat("HH:mm:ss")
    // The leading newline keeps the marker off the end of earlier output, e.g.
    // "\n[14:03:07][CLion]: install zlib\n", and leaves a blank line that the previous fold stops
    // in front of.
    print("\n[${dateFormat.format(now)}]$CLION_VCPKG_CALL_STRING$s\n", ConsoleViewContentType.USER_INPUT)
    runInEdt {
      showConsole()
    }
  }

  /**
   * Does nothing when the builder has no execution id; otherwise blocks until the EDT stores the
   * current text length (0 without an editor), so the offset points at wherever the document ends
   * at this moment.
   */
  fun linkCommandLine(builder: ProcessCommandLineBuilder) {
    builder.executionId?.let {
      invokeAndWaitIfNeeded {
        val editor = editor
        var start = editor?.document?.textLength
        if (start == null) start = 0
        executionsOffsets[it] = start
      }
    }
  }

  /**
   * A null id does nothing and an unknown id only logs a warning; a known id expands the fold
   * containing its offset, moves the caret there and selects the console tab.
   */
  fun restoreExecutionId(executionId: Long?) {
    if (executionId != null) {
      runInEdt {
        val offset = executionsOffsets[executionId]
        if (offset != null) {
          // When no region contains the offset, the let still runs with null and the safe call
          // skips the expansion.
          editor.foldingModel.allFoldRegions.firstOrNull {
            it.startOffset <= offset && offset <= it.endOffset
          }.let {
            editor.foldingModel.runBatchFoldingOperation {
              it?.isExpanded = true
            }
          }
          editor.caretModel.moveToOffset(offset)
          editor.scrollingModel.scrollToCaret(ScrollType.MAKE_VISIBLE)
          if (!ApplicationManager.getApplication().isUnitTestMode) {
            val vcpkgToolwindow = ToolWindowManager.getInstance(project).getToolWindow("Vcpkg")!!
            val content = vcpkgToolwindow.contentManager.findContent(consoleName)
            vcpkgToolwindow.contentManager.setSelectedContent(content, true)
          }
        }
        else {
          logger.warn("Trying to move to not existing execution id")
        }
      }
    }
  }

  /**
   * Because a new chunk can extend the last fold, the region reaching line firstLineNumber - 1 is
   * removed and rebuilt from its start line, keeping its expanded state for the first rebuilt
   * region only.
   */
  override fun updateFoldings(firstLineNumber: Int, lastLineNumber: Int) {
    super.updateFoldings(firstLineNumber, lastLineNumber)
    editor.foldingModel.runBatchFoldingOperation {
      val document = editor.document
      var foldStartOffset: Int? = null
      var isFirstExpanded = false
      var firstLineNumber = firstLineNumber
      if (firstLineNumber != 0) {
        val firstLineRegion = editor.foldingModel.allFoldRegions.firstOrNull {
          document.getLineNumber(it.endOffset) >= firstLineNumber - 1
        }
        foldStartOffset = firstLineRegion?.startOffset
        isFirstExpanded = firstLineRegion?.isExpanded ?: false
        firstLineRegion?.let {
          editor.foldingModel.removeFoldRegion(it)
          firstLineNumber = document.getLineNumber(foldStartOffset!!)
        }
      }
      for (lineNumber in firstLineNumber..lastLineNumber) {
        val lineText = EditorHyperlinkSupport.getLineText(document, lineNumber, false)
        if (lineText.contains(CLION_VCPKG_CALL_STRING)) {
          // The first marker found has no open fold, so lineNumber - 1 is never computed for it.
          foldStartOffset?.let {
            val lineStartOffset = document.getLineStartOffset(lineNumber - 1)
            val newRegion = editor.foldingModel.addFoldRegion(it, lineStartOffset,
                                                              PackageManagerBundle.message("toolwindow.console.placeholder",
                                                                                           lineNumber - document.getLineNumber(
                                                                                             it)))
            // addFoldRegion can return null when the region is rejected, hence the safe call.
            newRegion?.isExpanded = isFirstExpanded
          }
          // Regions after the first rebuilt one start collapsed.
          isFirstExpanded = false
          foldStartOffset = document.getLineStartOffset(lineNumber + 1)
        }
      }
      // The still-open fold runs to the end of lastLineNumber, so output of the newest command is
      // folded as it arrives.
      foldStartOffset?.let {
        val lineStartOffset = document.getLineEndOffset(lastLineNumber)
        val newRegion = editor.foldingModel.addFoldRegion(it, lineStartOffset, PackageManagerBundle.message("toolwindow.console.placeholder",
                                                                                                            lastLineNumber - document.getLineNumber(
                                                                                                              it)))
        newRegion?.isExpanded = isFirstExpanded
      }
    }
  }

  /**
   * The tab name is consoleName, which getConsole and restoreExecutionId use with findContent to
   * locate this tab again.
   */
  @RequiresEdt
  private fun createContent(): Content {
    val toolbarPanel = SimpleToolWindowPanel(false, true)
    val group: DefaultActionGroup = DefaultActionGroup()
    val toolbar: ActionToolbar = ActionManager.getInstance().createActionToolbar("Vcpkg", group, false)
    toolbar.targetComponent = component
    toolbarPanel.setContent(this)
    val consoleActions = createConsoleActions()
    group.addAll(*consoleActions)
    toolbarPanel.toolbar = toolbar.component
    val content = ContentImpl(toolbarPanel, consoleName, true)
    content.setPreferredFocusedComponent { this.getPreferredFocusableComponent() }
    content.setHelpId("package.manager.c.cpp")
    return content
  }

  /**
   * Returns the existing tab or creates and adds it; the "Vcpkg" tool window must be registered or
   * the !! throws. withForceOpen also selects and focuses the tab.
   */
  @RequiresEdt
  internal fun getConsole(withForceOpen: Boolean): Content {
    val vcpkgToolwindow: ToolWindow = ToolWindowManager.getInstance(project).getToolWindow("Vcpkg")!!
    val content =
      vcpkgToolwindow.contentManager.findContent(consoleName) ?: createContent().also { vcpkgToolwindow.contentManager.addContent(it) }
    if (withForceOpen) {
      vcpkgToolwindow.contentManager.setSelectedContent(content, true, true)
    }
    return content
  }

  @RequiresEdt
  fun showConsole(withForceOpen: Boolean = false) {
    if (!ApplicationManager.getApplication().isUnitTestMode) {
      getConsole(withForceOpen)
    }
  }

  @RequiresEdt
  fun hideConsole() {
    if (!ApplicationManager.getApplication().isUnitTestMode) {
      val vcpkgToolwindow: ToolWindow = ToolWindowManager.getInstance(project).getToolWindow("Vcpkg")!!
      vcpkgToolwindow.contentManager.removeContent(getConsole(false), true)
    }
  }

  /**
   * Listeners are added before the superclass attaches so the exit message, error flag and final
   * folding all follow termination.
   */
  override fun attachToProcess(processHandler: ProcessHandler) {
    ProcessTerminatedListener.attach(processHandler)
    processHandler.addProcessListener(WarningIconShowListener(isShowError))
    if (!ApplicationManager.getApplication().isUnitTestMode) {
      processHandler.addProcessListener(object : ProcessAdapter() {
        override fun processTerminated(event: ProcessEvent) {
          runInEdt {
            foldImmediately()
          }
        }
      })
    }
    super.attachToProcess(processHandler)
  }


  /**
   * Steps between fold regions sorted by start. Example with regions starting at 10, 50 and 90:
   * caret inside the 50 region moves to 90 on delta 1; caret at 85, past the end of that region,
   * finds the 90 region first, so delta 1 gives 90 and delta -1 gives 50. Returns null when the
   * index falls outside the list.
   */
  override fun calcNextOccurrence(delta: Int): OccurenceNavigator.OccurenceInfo? {
    val editor = editor ?: return null
    val foldingModel = editor.foldingModel ?: return null
    val foldingRegions =
      foldingModel.allFoldRegions?.sortedBy { it.startOffset } ?: return null
    val caretOffset = editor.caretModel?.offset ?: return null
    var targetOffset: Int? = null

    for ((id, rectangle) in foldingRegions.withIndex()) {
      if (rectangle.startOffset > caretOffset) {
        targetOffset = if (delta == 0)
          rectangle.startOffset
        else if (delta < 0)
          foldingRegions.getOrNull(id + delta)?.startOffset
        else
          foldingRegions.getOrNull(id + delta - 1)?.startOffset
        break
      }
      else if (rectangle.startOffset <= caretOffset && rectangle.endOffset > caretOffset) {
        targetOffset = if (delta == 0)
          rectangle.startOffset
        else if (delta < 0)
          foldingRegions.getOrNull(id + delta)?.startOffset
        else
          foldingRegions.getOrNull(id + delta)?.startOffset
        break
      }
    }
    // With the caret past every region the loop finds nothing, so a backward step counts from the
    // end: delta -1 picks the last region.
    if (foldingRegions.isNotEmpty() && caretOffset >= foldingRegions.last().endOffset && delta < 0) targetOffset =
      foldingRegions.getOrNull(foldingRegions.size + delta)?.startOffset
    return targetOffset?.let {
      val target = object : Navigatable {
        override fun navigate(requestFocus: Boolean) {
          this@VcpkgConsoleViewImpl.editor.caretModel.moveToOffset(targetOffset!!)
          this@VcpkgConsoleViewImpl.editor.scrollingModel.scrollToCaret(ScrollType.MAKE_VISIBLE)
        }

        override fun canNavigate(): Boolean {
          return true
        }
      }
      // No index or total is supplied, so both are passed as -1.
      return OccurenceNavigator.OccurenceInfo(target, -1, -1)
    }
  }

  /**
   * Sets the flag on every termination, so a later run exiting with 0 clears the error icon left
   * by a failed one.
   */
  class WarningIconShowListener(private val isError: ObservableMutableProperty<Boolean>) : ProcessAdapter() {
    override fun processTerminated(event: ProcessEvent) {
      isError.set(event.exitCode != 0)
    }
  }
}
