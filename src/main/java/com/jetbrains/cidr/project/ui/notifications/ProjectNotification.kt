package com.jetbrains.cidr.project.ui.notifications

import com.jetbrains.cidr.project.ui.widget.Status

/**
 * A notification shown above an editor about the state of the project.
 */
data class ProjectNotification(
  val status: Status,
  val text: String,
)
