// Stand-in for the host's rider RiderCustomCodeStyleSettings: the backend's code style options, kept by key.
package com.jetbrains.rider.settings

import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CustomCodeStyleSettings
import java.util.concurrent.ConcurrentHashMap

class RiderCustomCodeStyleSettings(container: CodeStyleSettings) : CustomCodeStyleSettings("RiderCustomCodeStyleSettings", container) {
  /** The options by key; a value the backend sent, such as a BooleanValue. */
  val data: MutableMap<String, Any> = ConcurrentHashMap()
}

/** The key of a backend option, from its settings path. */
fun key(path: String): String = path
