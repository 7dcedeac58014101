// Stand-in for the host platform's BoundConfigurable: a named settings page whose UI DSL panel is bound to its values.
package com.intellij.openapi.options

abstract class BoundConfigurable(private val displayName: String, private val helpTopic: String? = null) : DslConfigurableBase() {
  override fun getDisplayName(): String = displayName

  override fun getHelpTopic(): String? = helpTopic
}
