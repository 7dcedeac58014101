/*
 * Adds a SourceKit highlighting pass for Swift files. At registration it reads the prebuild pass
 * id from PrebuildManager and places this pass after that pass, or first when the id is -1. For
 * each file, createHighlightingPass returns a SwiftSourceKitHighlightingPass only for a SwiftFile
 * and returns null otherwise, so no pass runs on other files.
 */
package com.jetbrains.swift.codeinsight.highlighting

import com.intellij.codeHighlighting.TextEditorHighlightingPass
import com.intellij.codeHighlighting.TextEditorHighlightingPassFactory
import com.intellij.codeHighlighting.TextEditorHighlightingPassFactoryRegistrar
import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar
import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar.Anchor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.swift.psi.SwiftFile

/**
 * DumbAware lets the platform create this pass during indexing as well.
 */
class AppCodeSwiftSourceKitHighlighterFactory : TextEditorHighlightingPassFactory, DumbAware, TextEditorHighlightingPassFactoryRegistrar {

    override fun registerHighlightingPassFactory(registrar: TextEditorHighlightingPassRegistrar, project: Project) {
        val prebuildPassId = PrebuildManager.getInstance(project).passId
        registrar.registerTextEditorHighlightingPass(
                this,
                Anchor.AFTER.takeIf { prebuildPassId != -1 } ?: Anchor.FIRST,
                prebuildPassId,
                false,
                false)
    }

    override fun createHighlightingPass(file: PsiFile, editor: Editor): TextEditorHighlightingPass? {
        if (file is SwiftFile) {
            return SwiftSourceKitHighlightingPass(file.project, editor.document, false)
        }
        return null
    }
}
