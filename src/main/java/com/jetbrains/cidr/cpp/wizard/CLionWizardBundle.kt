/*
 * Gives the wizard's localized texts, read by key from the CLionWizardBundle resource bundle and
 * filled with the given parameters.
 */
package com.jetbrains.cidr.cpp.wizard

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE = "messages.CLionWizardBundle"

object CLionWizardBundle : DynamicBundle(CLionWizardBundle::class.java, BUNDLE) {
  @Nls
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String = getMessage(key, *params)
}
