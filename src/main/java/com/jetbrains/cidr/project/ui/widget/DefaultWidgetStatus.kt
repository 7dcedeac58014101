/*
 * A plain value holding the status, scope and text a widget shows.
 */
package com.jetbrains.cidr.project.ui.widget

data class DefaultWidgetStatus(
  override val status: Status,
  override val scope: Scope,
  override val text: String,
) : WidgetStatus
