// Stand-in for the host's rider popup layouters: where a popup is placed, at a fixed point or from a data context.
package com.jetbrains.rider.services.popups.nova.layouter

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.ui.awt.RelativePoint

interface PopupLayouterSource

class FixedPositionLayouterSource(val project: Project, val point: RelativePoint) : PopupLayouterSource

class HackLayouterSource(val dataContext: DataContext) : PopupLayouterSource
