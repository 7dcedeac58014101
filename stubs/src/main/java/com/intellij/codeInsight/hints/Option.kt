// Stand-in for the host platform's inlay hints Option: a named on/off setting of a hints provider.
package com.intellij.codeInsight.hints

import java.util.function.Supplier

class Option(val id: String, val name: String, val defaultValue: Boolean) : Supplier<Boolean> {
  @Volatile
  private var value: Boolean = defaultValue

  fun isEnabled(): Boolean = value

  fun set(newValue: Boolean) {
    value = newValue
  }

  override fun get(): Boolean = value
}
