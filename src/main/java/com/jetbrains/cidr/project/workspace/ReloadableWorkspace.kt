package com.jetbrains.cidr.project.workspace

/**
 * A workspace whose project model can be reloaded on request.
 */
interface ReloadableWorkspace {
  fun scheduleReload()
}
