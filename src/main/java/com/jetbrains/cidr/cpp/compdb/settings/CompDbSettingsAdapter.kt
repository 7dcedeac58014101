/*
 * Implements the listener callbacks as no-ops, so a subclass overrides only the events it needs.
 */
package com.jetbrains.cidr.cpp.compdb.settings

/**
 * Adapter for [CompDBSettingsListener]
 */
open class CompDbSettingsAdapter : CompDBSettingsListener {
  /**
   * Unlike CompDBDelegatingSettingsAdapter, nothing is forwarded here, so events that are not
   * overridden are ignored.
   */
  override fun onToolchainChanged(oldToolchainName: String?, newToolchainName: String?) = Unit

  override fun onProjectRenamed(oldName: String, newName: String) = Unit

  override fun onProjectsLinked(settings: Collection<CompDBProjectSettings>) = Unit

  override fun onProjectsUnlinked(linkedProjectPaths: Set<String>) = Unit

  override fun onUseAutoImportChange(currentValue: Boolean, linkedProjectPath: String) = Unit

  override fun onBulkChangeStart() = Unit

  override fun onBulkChangeEnd() = Unit
}
