/*
 * Lets registered extensions veto deserializing a stored workspace entry, identified by its key
 * and the client's version number.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.extensions.ExtensionPointName

interface OCWorkspaceDeserializingVetoCondition {

  fun shouldDiscard(key: String, clientVersion: Int): Boolean

  companion object {
    private val EP_NAME: ExtensionPointName<OCWorkspaceDeserializingVetoCondition> =
      ExtensionPointName.create("cidr.projectModel.deserializingVetoCondition")

    fun shouldDiscard(key: String, clientVersion: Int): Boolean {
      // One veto is enough to discard the entry, and with no extensions registered nothing is
      // discarded.
      return EP_NAME.extensions.any { it.shouldDiscard(key, clientVersion) }
    }
  }
}
