/*
 * Shows Meson project content in a tool window. It starts with a placeholder that has empty text.
 * When the Meson model manager reports that the model is initialized, the placeholder is replaced
 * by a layout with an action toolbar above a scrollable commands tree. A listener is subscribed
 * through a coroutine scope taken from a project-level service, and every model change pushes the
 * new state into the tree. The `panel` field tracks the content currently shown, and the
 * accessible context is built from it.
 */
package com.jetbrains.cidr.meson.toolwindow

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.accessibility.AccessibleContextDelegate
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jetbrains.cidr.meson.actions.MesonChangeProjectContentRoot
import com.jetbrains.cidr.meson.actions.MesonCleanAndRefreshProjectAction
import com.jetbrains.cidr.meson.actions.MesonRefreshProjectAction
import com.jetbrains.cidr.meson.bundle.MesonBundle
import com.jetbrains.cidr.meson.project.MesonModelManager
import com.jetbrains.cidr.meson.toolwindow.tree.MesonCommandsTree

import java.awt.Container

import javax.accessibility.AccessibleContext
import javax.swing.JPanel

import kotlinx.coroutines.CoroutineScope

/**
 * Main panel of tool window
 */
internal class MesonToolWindowPanel(val project: Project) : BorderLayoutPanel() {
  /**
   * Created up front so it can receive target updates. It is placed on screen only once the model
   * is initialized.
   */
  private val tree = MesonCommandsTree(project)
  /**
   * Holds the currently displayed content. It starts as the placeholder and is replaced only
   * through setPanel.
   */
  private var panel: JPanel = createEmptyText()
  /**
   * Built once. Separators split the actions into three groups: refresh, open build file and
   * change content root; external settings; clean and refresh. The final `true` makes the toolbar
   * horizontal.
   */
  private val actions: ActionToolbar = ActionManager.getInstance().createActionToolbar("ToolwindowContent",
                                                                                      DefaultActionGroup().apply {
                                                                                        add(MesonRefreshProjectAction())
                                                                                        add(OpenMesonBuildFileAction(
                                                                                          project))
                                                                                        add(MesonChangeProjectContentRoot().also {
                                                                                          it.templatePresentation.icon = AllIcons.Modules.EditFolder
                                                                                        })
                                                                                        addSeparator()
                                                                                        add(ShowMesonExternalSettingsAction())
                                                                                        addSeparator()
                                                                                        add(MesonCleanAndRefreshProjectAction())
                                                                                      }, true).apply {
    // Setting this panel as the target means the toolbar actions resolve their data context from
    // this component.
    targetComponent = this@MesonToolWindowPanel
  }

  init {
    //initial state
    add(panel)

    // The subscription below is tied to this service's coroutine scope rather than to the panel
    // itself.
    val coroutineService = ProjectCoroutineService.getInstance(project)

    MesonModelManager.getInstance(project)
      .safelySubscribe(coroutineService.coroutineScope, object : MesonModelManager.Listener {
        override fun onModelChanged(oldState: MesonModelManager.State, newState: MesonModelManager.State) {
          // Only the tree is refreshed here; the layout stays as it is.
          tree.updateCurrentTargets(newState)
        }

        override fun onModelInitialized(newState: MesonModelManager.State) {
          // Swing components must be changed on the event dispatch thread, so the panel swap is
          // deferred there.
          runInEdt {
            setPanel(panel {
              row {
                cell(actions.component)
                  .align(AlignX.FILL)
              }
              row {
                scrollCell(tree)
                  .align(Align.FILL)
                  .resizableColumn()
              }.resizableRow()
            })
          }

          // This runs outside the runInEdt block, so the tree may receive its targets before the
          // new layout is installed.
          tree.updateCurrentTargets(newState)
        }
      })
  }

  /**
   * A project-level service whose constructor receives a CoroutineScope from the platform.
   */
  @Service(Service.Level.PROJECT)
  class ProjectCoroutineService(val coroutineScope: CoroutineScope) {
    companion object {
      fun getInstance(project: Project): ProjectCoroutineService = project.service<ProjectCoroutineService>()
    }
  }

  /**
   * Swing does not re-layout a container that is already shown after its children change, so
   * revalidate and repaint follow the swap.
   */
  private fun setPanel(value: JPanel) {
    panel = value
    removeAll()
    add(value)
    revalidate()
    repaint()
  }

  override fun getAccessibleContext(): AccessibleContext {
    // Created lazily once, from whichever content `panel` holds at the first call, and reused on
    // later calls.
    if (this.accessibleContext == null) {
      val accessibleContext = this.panel.accessibleContext
      this.accessibleContext = object : AccessibleContextDelegate(accessibleContext) {
        override fun getDelegateParent(): Container {
          // Reports this panel's Swing parent as the accessible parent.
          return parent
        }

        override fun getAccessibleName(): String {
          return MesonBundle.message("meson")
        }
      }
    }

    return this.accessibleContext
  }


  /**
   * Placeholder with empty text shown until the Meson model is initialized
   */
  private fun createEmptyText(): DialogPanel {
    // The empty-text panel fills both directions so its message stays centred as the tool window
    // resizes.
    return panel {
      row {
        cell(JBPanelWithEmptyText().withEmptyText(MesonBundle.message("toolwindow.empty.text")))
          .align(Align.FILL)
          .resizableColumn()
      }.resizableRow()
    }
  }
}
