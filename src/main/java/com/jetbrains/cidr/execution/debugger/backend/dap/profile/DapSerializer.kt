/*
 * Stores and loads DAP debug profiles as settings maps. `serialize` first converts the state to
 * `DapStateDto` and then delegates to a kotlinx-based serializer; `deserialize` does the reverse.
 */
package com.jetbrains.cidr.execution.debugger.backend.dap.profile

import com.intellij.cidr.debugger.profiles.CidrDebugProfileSerializer
import com.intellij.cidr.debugger.profiles.SettingsValue
import com.intellij.cidr.debugger.profiles.debugProfileKotlinxSerializer

internal object DapSerializer : CidrDebugProfileSerializer<DapDebugProfileState> {

  /**
   * Works only on the DTO shape; the conversion functions in `DapSerializerKt` map it to and from
   * `DapDebugProfileState`.
   */
  private val dtoSerializer = debugProfileKotlinxSerializer<DapStateDto>()

  override fun serialize(value: DapDebugProfileState, includeDefaults: Boolean): SettingsValue.MapValue =
    dtoSerializer.serialize(value.toDto(), includeDefaults)

  override fun deserialize(value: SettingsValue.MapValue): DapDebugProfileState = dtoSerializer.deserialize(value).fromDto()
}
