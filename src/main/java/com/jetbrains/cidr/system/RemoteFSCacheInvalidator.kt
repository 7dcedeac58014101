/*
 * During cache invalidation, walks the initialized workspaces of every open project and, for
 * workspaces that carry environments, marks the cache of each environment's host invalid when that
 * host is a MappedHost.
 */
package com.jetbrains.cidr.system

import com.intellij.ide.caches.CachesInvalidator
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.cidr.cpp.ToolchainsBundle
import com.jetbrains.cidr.project.workspace.CidrWorkspace
import com.jetbrains.cidr.project.workspace.WorkspaceWithEnvironment

internal class RemoteFSCacheInvalidator : CachesInvalidator() {
  override fun invalidateCaches() {
    for (project in ProjectManager.getInstance().openProjects) {
      for (workspace in CidrWorkspace.getInitializedWorkspaces(project)) {
        if (workspace is WorkspaceWithEnvironment) {
          for (environment in workspace.environment) {
            val host = environment.hostMachine
            // Other host kinds are left untouched.
            if (host is MappedHost) {
              host.markCacheInvalid()
            }
          }
        }
      }
    }
  }

  override fun getDescription(): String = ToolchainsBundle.message("remote.fs.cache.invalidator.description")
  override fun getComment(): String = ToolchainsBundle.message("remote.fs.cache.invalidator.comment")
  /**
   * The invalidation option is offered unchecked by default.
   */
  override fun optionalCheckboxDefaultValue(): Boolean = false
}
