package com.jetbrains.cidr.radler.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.util.Disposer

/**
 * Implementation of *status bar widget factory* extension point
 */
class RadContextWidgetFactory : StatusBarWidgetFactory {
    /**
     * Same ID as the widget, so the factory and widget match.
     */
    override fun getId(): String = RadResolveContextWidget.ID

    override fun isAvailable(project: Project): Boolean = true

    override fun createWidget(project: Project): StatusBarWidget = RadResolveContextWidget(project)

    /**
     * Disposes the widget. The widget's subscription ends through its own disposal lifetime.
     */
    override fun disposeWidget(widget: StatusBarWidget) {
        Disposer.dispose(widget)
    }

    override fun getDisplayName(): String = "C++ Resolve Context"

    override fun canBeEnabledOn(statusBar: StatusBar): Boolean = true
}
