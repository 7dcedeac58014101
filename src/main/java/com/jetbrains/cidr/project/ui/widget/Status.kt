package com.jetbrains.cidr.project.ui.widget

/**
 * How serious a project status is: an information that something could be done, or a warning that
 * the project is not (fully) usable yet.
 */
enum class Status {
  Info,
  Warning
}
