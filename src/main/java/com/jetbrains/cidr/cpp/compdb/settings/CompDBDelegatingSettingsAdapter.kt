/*
 * Wraps a generic external-system settings listener so it can subscribe to the
 * compilation-database topic, passing the shared events on to it.
 */
package com.jetbrains.cidr.cpp.compdb.settings

import com.intellij.openapi.externalSystem.settings.DelegatingExternalSystemSettingsListener
import com.intellij.openapi.externalSystem.settings.ExternalSystemSettingsListener

open class CompDBDelegatingSettingsAdapter(delegate: ExternalSystemSettingsListener<CompDBProjectSettings>) :
  DelegatingExternalSystemSettingsListener<CompDBProjectSettings>(delegate), CompDBSettingsListener {

  /**
   * A plain listener has no toolchain callback, so this event is dropped.
   */
  override fun onToolchainChanged(oldToolchainName: String?, newToolchainName: String?) {
    // do nothing
  }
}
