package com.jetbrains.cidr.project.workspace

/**
 * Where a workspace is in its life: not loaded yet, or initialized and ready for use.
 */
enum class CidrWorkspaceState(val isReady: Boolean) {
  NotLoaded(false),
  Initialized(true),
}
