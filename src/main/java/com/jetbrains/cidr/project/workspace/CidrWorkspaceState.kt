package com.jetbrains.cidr.project.workspace

/**
 * Where a workspace is in its life: initializing, or done loading its project model, with or without success. A workspace is
 * ready once loading is done either way.
 */
enum class CidrWorkspaceState(val isReady: Boolean) {
  Initializing(false),
  Loaded(true),
  NotLoaded(true);

  /** Each state is set on a workspace already marked initializing, so every one has passed initialization. */
  val passedInitializationState: Boolean
    get() = true
}
