package com.jetbrains.cidr.meson.project.resolver

import com.jetbrains.cidr.meson.bundle.MesonBundle
import java.util.concurrent.CancellationException

/**
 * Exception issue for a cancelled reload; it keeps the base behaviour but shows the bundled
 * cancellation title.
 */
class CancellationExceptionIssue(ex: CancellationException, currentEvent: MesonEventData) : ExceptionIssue(ex, currentEvent) {
  override val title = MesonBundle.message("resolver.cancelled.error")
}
