/*
 * Provides the CMake tool window, which is available only while the project's CMakeWorkspace is
 * initialized. Its icon switches to a live indicator during a CMake reload. init sets availability
 * first, then subscribes to workspace initialization and shutdown to recompute it, and to reload
 * start and finish to swap the icon. Every UI change runs on the dispatch thread, either directly
 * or through invokeLater.
 */
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.ui.BadgeIconSupplier
import com.jetbrains.cidr.project.workspace.CidrWorkspace
import com.jetbrains.cidr.project.workspace.CidrWorkspaceListener
import icons.CLionCMakeIcons
import kotlin.jvm.JvmField
import javax.swing.JPanel

class CMakeToolWindowFactory : ToolWindowFactory, DumbAware {
    companion object {
        const val TOOLWINDOW_ID: String = "CMake"
        /**
         * JvmField exposes the supplier to Java as a static field instead of a getter.
         */
        @JvmField
        val TW_ICON: BadgeIconSupplier = BadgeIconSupplier(CLionCMakeIcons.CMakeToolWindow)
    }

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        // The content is an empty JPanel; only availability and the icon are managed here.
        toolWindow.contentManager.addContent(toolWindow.contentManager.factory.createContent(JPanel() /*placeholder*/, null, false))
    }

    override fun shouldBeAvailable(project: Project): Boolean = CMakeWorkspace.getInstance(project).isInitialized

    override fun init(toolWindow: ToolWindow) {
        val project = (toolWindow as ToolWindowEx).project

        // Events fired before the subscriptions below are missed, so availability is computed once
        // up front.
        updateAvailability(project, toolWindow)

        // This subscription ends when the tool window is disposed.
        project.messageBus.connect(toolWindow.disposable).subscribe(CidrWorkspaceListener.TOPIC, object : CidrWorkspaceListener {
            override fun initialized(workspace: CidrWorkspace) {
                updateAvailability(project, toolWindow)
            }

            override fun shutdown(workspace: CidrWorkspace) {
                updateAvailability(project, toolWindow)
            }
        })
        // This subscription lives as long as the CMakeWorkspace, not the tool window.
        project.messageBus.connect(CMakeWorkspace.getInstance(project)).subscribe(CMakeWorkspaceListener.TOPIC, object : CMakeWorkspaceListener {
            override fun reloadingStarted() {
                // The posted runnable rechecks isAvailable, so a window hidden in the meantime
                // keeps its icon.
                if (ApplicationManager.getApplication().isDispatchThread) {
                    if (toolWindow.isAvailable) {
                        toolWindow.setIcon(TW_ICON.liveIndicatorIcon)
                    }
                }
                else {
                    ApplicationManager.getApplication().invokeLater(Runnable {
                        if (toolWindow.isAvailable) {
                            toolWindow.setIcon(TW_ICON.liveIndicatorIcon)
                        }
                    }, ModalityState.defaultModalityState())
                }
            }

            // canceled is ignored; a canceled reload restores the original icon just like a
            // finished one.
            override fun reloadingFinished(canceled: Boolean) {
                if (ApplicationManager.getApplication().isDispatchThread) {
                    if (toolWindow.isAvailable) {
                        toolWindow.setIcon(TW_ICON.originalIcon);
                    }
                }
                else {
                    ApplicationManager.getApplication().invokeLater(Runnable {
                        if (toolWindow.isAvailable) {
                            toolWindow.setIcon(TW_ICON.originalIcon);
                        }
                    }, ModalityState.defaultModalityState())
                }
            }
        })

    }

    /**
     * NON_MODAL waits until no modal dialog is open; a project disposed meanwhile is skipped.
     */
    fun updateAvailability(project: Project, toolWindow: ToolWindow) {
        if (ApplicationManager.getApplication().isDispatchThread) {
            if (!project.isDisposed) toolWindow.setAvailable(shouldBeAvailable(project))
        }
        else {
            ApplicationManager.getApplication().invokeLater(Runnable {
                if (!project.isDisposed) toolWindow.setAvailable(shouldBeAvailable(project))
            }, ModalityState.NON_MODAL)
        }
    }
}
