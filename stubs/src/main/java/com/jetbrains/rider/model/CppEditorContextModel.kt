// Stand-in for the host's generated C++ editor-context model of the backend protocol: the resolve context of each editor.
package com.jetbrains.rider.model

import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.reactive.ViewableMap

enum class LanguageKind {
  C,
  Cpp
}

/** The resolve context of one editor: its configuration name (null while unknown) and language. */
data class CppEditorRootContext(val configName: String?, val language: LanguageKind)

class CppEditorContextModel {
  /** Text control id to the editor's resolve context. */
  val editorToRoot: ViewableMap<Any, CppEditorRootContext> = ViewableMap()
}

val Solution.cppEditorContext: CppEditorContextModel
  get() = getOrCreateExtension("cppEditorContext") { CppEditorContextModel() }
