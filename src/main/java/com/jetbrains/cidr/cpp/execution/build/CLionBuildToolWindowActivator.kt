/*
 * Decides when the project's Messages tool window is shown or hidden around builds, driven by
 * start and finish callbacks through BuildListener and by run-content selection through
 * RunContentListener. Two application-wide toggles choose the behaviour: show always opens the
 * window at build start, while show only on warning hides it at start. With either setting, a
 * finish result that is not INFO also requests activation. Three id sets, guarded by the service's
 * monitor, ensure that a build opens the window at most once and that a finished build is not
 * surfaced after other run content has been selected. Contributors on an extension point decide
 * which builds any of this applies to.
 */
package com.jetbrains.cidr.cpp.execution.build

import com.intellij.execution.Executor
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.execution.ui.RunContentWithExecutorListener
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.DumbAwareToggleAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.jetbrains.cidr.cpp.CLionBundle
import com.jetbrains.cidr.cpp.CPPLog
import com.jetbrains.cidr.execution.build.CidrBuildEvent
import com.jetbrains.cidr.execution.build.CidrBuildId
import com.jetbrains.cidr.execution.build.CidrBuildListener
import com.jetbrains.cidr.execution.build.CidrBuildResult

@Service
class CLionBuildToolWindowActivator(private val project: Project) {
  /**
   * Ids of builds that already reached an activation decision; entries are never removed here, so
   * each build id gets at most one attempt.
   */
  private val activated = HashSet<CidrBuildId>()

  /**
   * Read from the application-level PropertiesComponent, so the setting is shared by all projects;
   * defaults to true.
   */
  val isShowAlways: Boolean
    get() = PropertiesComponent.getInstance().getBoolean(IS_SHOW_ALWAYS_KEY, IS_SHOW_ALWAYS_DEFAULT)

  /**
   * Passing the default lets PropertiesComponent drop the stored key when the value equals it.
   */
  fun setShowAlways(value: Boolean) {
    PropertiesComponent.getInstance().setValue(IS_SHOW_ALWAYS_KEY, value, IS_SHOW_ALWAYS_DEFAULT)
  }

  /**
   * Consulted at build start only when isShowAlways is false; defaults to false.
   */
  val isShowOnlyOnWarning: Boolean
    get() = PropertiesComponent.getInstance().getBoolean(IS_SHOW_ONLY_ON_WARNINGS_KEY, IS_SHOW_ONLY_ON_WARNINGS_DEFAULT)

  fun setShowOnlyOnWarning(value: Boolean) {
    PropertiesComponent.getInstance().setValue(IS_SHOW_ONLY_ON_WARNINGS_KEY, value, IS_SHOW_ONLY_ON_WARNINGS_DEFAULT)
  }

  /**
   * Opens the tool window on the dispatch thread for a build that a contributor claims, at most
   * once per build id. A finished build opens it only if no run content has been selected since it
   * finished. Example: with show always on, start activates build A and records it; a warning at
   * finish then finds A in activated and does nothing.
   */
  fun activateIfNeeded(buildEvent: CidrBuildEvent) {
    if (!shouldActivate(buildEvent)) return

    @Suppress("UsagesOfObsoleteApi")
    val modalityState = ModalityState.NON_MODAL
    // On the dispatch thread the decision is made at once; otherwise the same check is queued with
    // invokeLater, so the window is only touched on that thread.
    if (ApplicationManager.getApplication().isDispatchThread) {
      synchronized(this) {
        if (activated.contains(buildEvent.buildId)) {
          return  // already done
        }
        activated.add(buildEvent.buildId)
        // The id still being in finishedNoContentCreated means runContentChanged has not cleared
        // it since this build finished.
        if (buildEvent.buildId in finished) {  // finished
          if (buildEvent.buildId in finishedNoContentCreated) {
            doActivate()
          } else {
            // Run content was selected after the build finished, so the window stays as it is; the
            // id remains in activated, so later calls skip too.
            return  // Don't!
          }
        } else {
          doActivate()
        }
      }
    } else {
      // The check runs inside the queued runnable, so the sets are read as they are when it
      // executes, not when it was queued.
      ApplicationManager.getApplication().invokeLater({
                                                        synchronized(this) {
                                                          if (activated.contains(buildEvent.buildId)) {
                                                            return@invokeLater  // already done
                                                          }
                                                          activated.add(buildEvent.buildId)
                                                          if (buildEvent.buildId in finished) {  // finished
                                                            if (buildEvent.buildId in finishedNoContentCreated) {
                                                              doActivate()
                                                            } else {
                                                              return@invokeLater  // Don't!
                                                            }
                                                          } else {
                                                            doActivate()
                                                          }
                                                        }
                                                      }, modalityState ?: ModalityState.defaultModalityState())
    }
  }

  /**
   * Must run on the dispatch thread; if the Messages window is missing, nothing happens.
   */
  private fun doActivate() {
    ApplicationManager.getApplication().assertIsDispatchThread()
    ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)?.activate(null, false)
  }

  /**
   * Hides the window at build start in show-only-on-warning mode. It uses the same contributor
   * check and thread hop as activation, but keeps no per-build bookkeeping.
   */
  private fun hideIfNeeded(buildEvent: CidrBuildEvent) {
    if (!shouldActivate(buildEvent)) return

    @Suppress("UsagesOfObsoleteApi")
    val modalityState = ModalityState.NON_MODAL
    if (ApplicationManager.getApplication().isDispatchThread) {
      doHide()
    } else {
      ApplicationManager.getApplication().invokeLater({ doHide() }, modalityState ?: ModalityState.defaultModalityState())
    }
  }

  private fun doHide() {
    ApplicationManager.getApplication().assertIsDispatchThread()
    ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)?.hide()
  }

  /**
   * Show always wins when both toggles are on; with both off, build start does nothing.
   */
  fun buildStarted(buildEvent: CidrBuildEvent) {
    if (isShowAlways) {
      activateIfNeeded(buildEvent)
    }
    else if (isShowOnlyOnWarning) {
      hideIfNeeded(buildEvent)
    }
  }

  /**
   * Ids of builds whose finish has been reported.
   */
  private val finished = HashSet<CidrBuildId>()
  /**
   * Holds the same ids as finished but is emptied whenever run content is selected, so it marks
   * finished builds whose result may still surface.
   */
  private val finishedNoContentCreated = HashSet<CidrBuildId>()

  /**
   * Marks the build finished before requesting activation, so activateIfNeeded sees it. Any
   * message type other than INFO requests activation whatever the toggles say, still subject to
   * the contributor check.
   */
  fun buildFinished(buildEvent: CidrBuildEvent, buildResult: CidrBuildResult) {
    synchronized(this) {
      finished.add(buildEvent.buildId)
      finishedNoContentCreated.add(buildEvent.buildId)
    }
    if (buildResult.messageType != MessageType.INFO) {
      activateIfNeeded(buildEvent)
    }
  }

  /**
   * Forwards build lifecycle callbacks to this project's service.
   */
  class BuildListener(private val project: Project) : CidrBuildListener {
    override fun beforeStarted(buildEvent: CidrBuildEvent) {
      project.service<CLionBuildToolWindowActivator>().buildStarted(buildEvent)
    }

    override fun afterFinished(buildEvent: CidrBuildEvent, result: CidrBuildResult) {
      project.service<CLionBuildToolWindowActivator>().buildFinished(buildEvent, result)
    }
  }

  /**
   * Clears the marker for every finished build, not just one, so none of them opens the window
   * afterwards.
   */
  fun runContentChanged() {
    synchronized(this) { finishedNoContentCreated.clear() }
  }

  /**
   * Any selection counts, whatever the executor, including a null descriptor.
   */
  class RunContentListener(private val project: Project) : RunContentWithExecutorListener {
    override fun contentSelected(descriptor: RunContentDescriptor?, executor: Executor) {
      project.service<CLionBuildToolWindowActivator>().runContentChanged()
    }
  }

  /**
   * Extension hook that decides, per build, whether this activator acts; with no contributors
   * registered, every build is ignored.
   */
  interface Contributor {
    fun shouldActivate(buildEvent: CidrBuildEvent): Boolean

    companion object {
      @JvmStatic
      var EP_NAME: ExtensionPointName<Contributor> = ExtensionPointName.create("clion.buildToolWindowActivator.contributor")
    }
  }

  /**
   * True when at least one registered contributor claims the event; evaluated on each start, hide
   * and activation request.
   */
  private fun shouldActivate(buildEvent: CidrBuildEvent): Boolean {
    return Contributor.EP_NAME.extensionList.any { it.shouldActivate(buildEvent) }
  }

  /**
   * Adds the two toggle actions to the gear menu once the Messages window is registered;
   * registrations without that id are ignored.
   */
  class ActionsRegistrationListener : ToolWindowManagerListener {
    override fun toolWindowsRegistered(ids: List<String>, toolWindowManager: ToolWindowManager) {
      if (!ids.contains(TOOL_WINDOW_ID)) {
        return
      }
      val toolWindow = toolWindowManager.getToolWindow(TOOL_WINDOW_ID)
      if (toolWindow is ToolWindowEx) {
        toolWindow.setAdditionalGearActions(DefaultActionGroup(ShowAlwaysAction(), ShowOnlyOnWarningAction()))
      }
      else {
        CPPLog.LOG.warn("Expected `Messages` toolWindow of type ToolWindowEx. Actual: " + toolWindow)
      }
    }
  }

  /**
   * Visible only when the event has a project; the toggle state is the application-wide setting,
   * read and written through the project's service.
   */
  private class ShowAlwaysAction : DumbAwareToggleAction(CLionBundle.message("cmake.build.toolwindow.show.always.action.text")) {
    override fun update(e: AnActionEvent) {
      super.update(e)
      val project = e.project
      e.presentation.isVisible = project != null
    }

    override fun isSelected(e: AnActionEvent): Boolean {
      return e.project!!.service<CLionBuildToolWindowActivator>().isShowAlways
    }

    override fun setSelected(e: AnActionEvent, state: Boolean) {
      e.project!!.service<CLionBuildToolWindowActivator>().setShowAlways(state)
    }
  }

  private class ShowOnlyOnWarningAction : DumbAwareToggleAction(CLionBundle.message("cmake.build.toolwindow.show.only.on.warning.action.text")) {
    override fun update(e: AnActionEvent) {
      super.update(e)
      // The text is reset on every update from the same bundle key the constructor uses.
      e.presentation.text = CLionBundle.message("cmake.build.toolwindow.show.only.on.warning.action.text")
      e.presentation.isVisible = e.project != null
    }

    override fun isSelected(e: AnActionEvent): Boolean {
      return e.project!!.service<CLionBuildToolWindowActivator>().isShowOnlyOnWarning
    }

    override fun setSelected(e: AnActionEvent, state: Boolean) {
      e.project!!.service<CLionBuildToolWindowActivator>().setShowOnlyOnWarning(state)
    }
  }

  companion object {
    /**
     * Both the show and hide paths, and the gear-action registration, look up the tool window by
     * this id.
     */
    private const val TOOL_WINDOW_ID = "Messages"
    private const val IS_SHOW_ALWAYS_KEY = "cmake.build.toolwindow.showAlways"
    private const val IS_SHOW_ALWAYS_DEFAULT = true
    private const val IS_SHOW_ONLY_ON_WARNINGS_KEY = "cmake.build.toolwindow.showOnlyOnWarning"
    private const val IS_SHOW_ONLY_ON_WARNINGS_DEFAULT = false
  }
}
