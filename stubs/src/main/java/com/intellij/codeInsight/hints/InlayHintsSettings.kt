// Stand-in for the host platform's InlayHintsSettings: the stored settings of the inlay hints providers; nothing is stored here, so the defaults hold.
package com.intellij.codeInsight.hints

import com.intellij.lang.Language

class InlayHintsSettings private constructor() {
  /** The settings stored for the provider and language; the provider's defaults when none are. */
  fun <T : Any> findSettings(key: SettingsKey<T>, language: Language, createSettings: () -> T): T = createSettings()

  companion object {
    private val INSTANCE = InlayHintsSettings()

    @JvmStatic
    fun instance(): InlayHintsSettings = INSTANCE
  }
}
