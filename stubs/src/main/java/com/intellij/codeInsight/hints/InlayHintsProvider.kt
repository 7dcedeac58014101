// Stand-in for the host platform's InlayHintsProvider: the inlay hints of a language (registered as codeInsight.inlayProvider), with its settings.
package com.intellij.codeInsight.hints

import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

interface InlayHintsProvider<T : Any> {
  val key: SettingsKey<T>
  val name: String
  val previewText: String?
  val group: InlayGroup
    get() = InlayGroup.OTHER_GROUP
  val description: String?
    get() = null

  fun isLanguageSupported(language: Language): Boolean = true

  fun createSettings(): T

  fun createConfigurable(settings: T): ImmediateConfigurable

  /** The collector of the file's inlays; null when the provider has none for it. */
  fun getCollectorFor(file: PsiFile, editor: Editor, settings: T, sink: InlayHintsSink): InlayHintsCollector?
}
