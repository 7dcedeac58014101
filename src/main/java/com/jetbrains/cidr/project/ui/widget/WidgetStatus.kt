package com.jetbrains.cidr.project.ui.widget

/**
 * The status the project status widget shows for the current file.
 */
interface WidgetStatus {
  val status: Status
  val scope: Scope
  val text: String
}
