package com.jetbrains.cidr.packagemanager.packagemanager.manager.problemfinder

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.awt.RelativePoint
import java.awt.event.MouseEvent
import java.util.function.Consumer

/**
 * Shows the fixes of a problem as a popup menu where the problem button was clicked, once the data
 * context of the focused component is known.
 */
internal class ShowPopupAction(private val group: ActionGroup, private val event: MouseEvent) : Consumer<DataContext> {
    override fun accept(dataContext: DataContext) {
        JBPopupFactory.getInstance()
            .createActionGroupPopup(null, group, dataContext, JBPopupFactory.ActionSelectionAid.SPEEDSEARCH, false)
            .show(RelativePoint(event.component, event.point))
    }
}
