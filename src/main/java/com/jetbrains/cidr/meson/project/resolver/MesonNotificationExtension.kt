/*
 * Tells the external-system notification layer which Meson failures count as internal errors: any
 * Exception except cancellations. This means Errors and user or platform cancellations are never
 * reported as internal.
 */
package com.jetbrains.cidr.meson.project.resolver

import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.service.notification.ExternalSystemNotificationExtension
import com.intellij.openapi.progress.ProcessCanceledException
import com.jetbrains.cidr.meson.ID
import java.util.concurrent.CancellationException

class MesonNotificationExtension : ExternalSystemNotificationExtension {
  override fun getTargetExternalSystemId(): ProjectSystemId = ID
  override fun isInternalError(error: Throwable): Boolean {
    return error is Exception && error !is CancellationException && error !is ProcessCanceledException
  }
}
