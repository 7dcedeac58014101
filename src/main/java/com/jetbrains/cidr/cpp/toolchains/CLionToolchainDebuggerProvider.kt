package com.jetbrains.cidr.cpp.toolchains

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.messages.Topic
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import org.jetbrains.annotations.ApiStatus

/**
 * Base interface for custom debugger providers. Register your implementation to `cidr.debugger.toolchainDebuggerProvider` extension.
 */
@ApiStatus.Experimental
@ApiStatus.Internal
interface CLionToolchainDebuggerProvider {

  /**
   * List of debugger implementations to be registered.
   * Changes to the list of debuggers are announced via [TOPIC].
   */
  fun getDebuggers(): List<CLionCustomDebugger>

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<CLionToolchainDebuggerProvider> =
      ExtensionPointName.create("cidr.debugger.toolchainDebuggerProvider")

    @JvmField
    val TOPIC: Topic<CLionToolchainDebuggerListener> =
      Topic.create("CLion Toolchain Debugger Provider", CLionToolchainDebuggerListener::class.java)

    // Linear scan over all providers on every call; with duplicate ids the first registered
    // debugger wins.
    @JvmStatic
    fun findDebugger(debuggerId: String?): CLionCustomDebugger? {
      if (debuggerId == null) return null
      // Debugger lists are requested from each provider on every lookup rather than cached, so
      // updates announced via TOPIC are seen.
      return EP_NAME.extensionList
               .flatMap { it.getDebuggers() }
               .firstOrNull { it.id == debuggerId }
    }
  }
}
