// Stand-in for the host platform's MenuOnClickPresentation: an inlay that opens a menu of actions when clicked; no menu is shown here.
package com.intellij.codeInsight.hints.presentation

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project

class MenuOnClickPresentation(presentation: InlayPresentation, val project: Project, val actionsSupplier: () -> List<AnAction>) :
  InlayPresentation by presentation
