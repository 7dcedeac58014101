package com.jetbrains.cidr.lang.workspace.model

import com.intellij.platform.workspace.storage.SymbolicEntityId

/**
 * [SymbolicEntityId] that matches the [clientKey] with the correct [OCWorkspaceClientEntity].
 */
data class OCWorkspaceClientId(val clientKey: String) : SymbolicEntityId<OCWorkspaceClientEntity> {
  /**
   * Ids are equal exactly when their client keys are equal, and that key is also the name shown.
   */
  override val presentableName get() = clientKey
}
