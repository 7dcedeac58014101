package com.jetbrains.cidr.cpp.cmake.workspace

import org.jetbrains.annotations.Nls

/**
 * How a failed deletion of generated files is told: a warning of the named notification group, with
 * a subtitle of its own when access was denied.
 */
data class DeletionNotificationConfig(
  val notificationGroupId: String,
  val notificationMessage: @Nls String,
  val accessDeniedSubtitle: @Nls String? = null,
)
