// Stand-in for the host's rider RiderAltEnterLayouter: places the Alt+Enter popup of an editor.
package com.jetbrains.rider.intentions.altEnter

import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rider.services.popups.nova.layouter.PopupLayouterSource

interface RiderAltEnterLayouter {
  fun createLayouter(project: Project, editor: EditorEx, relativePoint: RelativePoint?): PopupLayouterSource
}
