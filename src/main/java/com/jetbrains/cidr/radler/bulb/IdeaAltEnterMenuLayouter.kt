package com.jetbrains.cidr.radler.bulb

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rider.intentions.altEnter.RiderAltEnterLayouter
import com.jetbrains.rider.services.popups.nova.layouter.FixedPositionLayouterSource
import com.jetbrains.rider.services.popups.nova.layouter.HackLayouterSource
import com.jetbrains.rider.services.popups.nova.layouter.PopupLayouterSource

class IdeaAltEnterMenuLayouter : RiderAltEnterLayouter {

  /**
   * Creates a position layouter for a given editor: a fixed one for the given point,
   * otherwise one based on a data context holding the project and the editor.
   */
  override fun createLayouter(project: Project, editor: EditorEx, relativePoint: RelativePoint?): PopupLayouterSource {
    // An explicit point takes priority, and the popup is fixed there instead of being placed from
    // the editor.
    if (relativePoint != null) return FixedPositionLayouterSource(project, relativePoint)

    // Keys are data key names. The editor goes under both EDITOR and EDITOR_EVEN_IF_INACTIVE, so a
    // lookup by either key finds it.
    val map = HashMap<String, Any>()
    map[CommonDataKeys.PROJECT.name] = project
    map[CommonDataKeys.EDITOR.name] = editor
    map[CommonDataKeys.EDITOR_EVEN_IF_INACTIVE.name] = editor

    val dataContext = SimpleDataContext.getSimpleContext(map, null)
    return HackLayouterSource(dataContext)
  }
}
