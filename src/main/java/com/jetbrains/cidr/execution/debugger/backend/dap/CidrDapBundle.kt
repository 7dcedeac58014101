/*
 * Looks up localized debugger message texts by key in the messages.CidrDapBundle resource bundle
 * and fills their placeholders from params.
 */
package com.jetbrains.cidr.execution.debugger.backend.dap

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

object CidrDapBundle {
  const val BUNDLE: String = "messages.CidrDapBundle"
  private val instance = DynamicBundle(CidrDapBundle::class.java, BUNDLE)

  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String {
    return instance.getMessage(key, *params)
  }
}
