/*
 * Exposes two boolean Registry keys; each call reads the current registry value.
 */
package com.jetbrains.cidr.lang

import com.intellij.openapi.util.registry.Registry

object CidrProjectSettings {
  fun isDefaultResolveContextEnabled() = Registry.`is`("cidr.default.resolve.context")

  fun isReadActionInOCWorkspaceAllowed() = Registry.`is`("cidr.oc.workspace.use.read.action")
}
