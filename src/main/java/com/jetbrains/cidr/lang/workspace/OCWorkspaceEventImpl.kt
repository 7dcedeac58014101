package com.jetbrains.cidr.lang.workspace

/**
 * A workspace change: which of the configurations, their sources, their compiler settings and the client version changed.
 */
data class OCWorkspaceEventImpl(
  private val resolveConfigurationsChanged: Boolean,
  private val sourceFilesChanged: Boolean,
  private val compilerSettingsChanged: Boolean,
  private val clientVersionChanged: Boolean,
) : OCWorkspaceListener.OCWorkspaceEvent {
  override fun resolveConfigurationsChanged(): Boolean = resolveConfigurationsChanged

  override fun sourceFilesChanged(): Boolean = sourceFilesChanged

  override fun compilerSettingsChanged(): Boolean = compilerSettingsChanged

  override fun clientVersionChanged(): Boolean = clientVersionChanged
}
