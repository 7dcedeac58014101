/*
 * Hooks the project's PrebuildManager into editor highlighting as a pass factory; being DumbAware,
 * it also registers while indexes are being built.
 */
package com.jetbrains.swift.codeinsight.highlighting

import com.intellij.codeHighlighting.TextEditorHighlightingPassFactoryRegistrar
import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project

class PrebuildManagerPassFactoryRegistrar : TextEditorHighlightingPassFactoryRegistrar, DumbAware {
  override fun registerHighlightingPassFactory(registrar: TextEditorHighlightingPassRegistrar, project: Project) {
    with(PrebuildManager.getInstance(project)) {
      // The pass is anchored FIRST, and the id the registrar returns is stored on the manager's
      // passId.
      passId = registrar.registerTextEditorHighlightingPass(this, TextEditorHighlightingPassRegistrar.Anchor.FIRST, -1, false, false)
    }
  }
}
