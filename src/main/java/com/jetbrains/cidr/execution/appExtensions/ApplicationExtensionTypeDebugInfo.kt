/*
 * Holds an extension type's debug mode and its post-launch actions, keyed by host bundle id.
 */
package com.jetbrains.cidr.execution.appExtensions

internal data class ApplicationExtensionTypeDebugInfo(
  val debugMode: ApplicationExtensionDebugMode,
  val postLaunchActionsMap: MutableMap<String, String>
)
