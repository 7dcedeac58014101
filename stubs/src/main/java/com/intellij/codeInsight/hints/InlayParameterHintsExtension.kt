// Stand-in for the host platform's InlayParameterHintsExtension: the parameter hints provider registered for a language.
package com.intellij.codeInsight.hints

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.lang.Language
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl

object InlayParameterHintsExtension {
  const val EP_NAME = "com.intellij.codeInsight.parameterNameHints"

  /** The provider registered under codeInsight.parameterNameHints with the language's id; null when none is. */
  @JvmStatic
  fun forLanguage(language: Language): InlayParameterHintsProvider? {
    val providers = ExtensionsAreaImpl.getInstance().getExtensions(EP_NAME)
    PluginDescriptorLoader.loaded().extensions().filter { it.extensionPoint() == EP_NAME }.forEachIndexed { i, entry ->
      if (entry.attributes()["language"] == language.id) return providers.getOrNull(i) as? InlayParameterHintsProvider
    }
    return null
  }
}
