package com.jetbrains.cidr.cpp.execution.external.build

import com.intellij.openapi.util.UserDataHolder
import com.jetbrains.cidr.cpp.execution.external.build.api.CLionExternalConfigurationProvider
import javax.swing.Icon

/**
 * One step (build or clean) of an external build configuration, carried out by the tool of its
 * [type].
 */
interface CLionExternalConfiguration : UserDataHolder {
  val name: String
  val type: Type
  val isEnabled: Boolean

  fun copy(): CLionExternalConfiguration

  /**
   * A kind of external configuration, contributed by a [CLionExternalConfigurationProvider] and
   * stored by its [name].
   */
  interface Type {
    val name: String
    val displayName: String
    val icon: Icon?

    companion object {
      /**
       * The types of the registered providers, in registration order.
       */
      @JvmStatic
      fun values(): List<Type> = CLionExternalConfigurationProvider.EP_NAME.extensionList.map { it.type }

      /**
       * Throws IllegalArgumentException when no registered type has this name.
       */
      @JvmStatic
      fun valueOf(name: String): Type =
        values().firstOrNull { it.name == name } ?: throw IllegalArgumentException("No external configuration type $name")
    }
  }
}
