/*
 * Chooses a syntax highlighter for a C or C++ file by working out the file's language kind and
 * language standard from the project's workspace configuration. getSyntaxHighlighter first picks
 * the file: the given one, or else the file in the selected editor. It then asks
 * getLanguageStandard for the kind and standard and builds a RadFileHighlighter from them. Without
 * a project or a file it uses C++ with the latest C++ standard.
 */
package com.jetbrains.cidr.radler.fileType

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.OCLanguageStandard
import com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculatorBase
import com.jetbrains.cidr.lang.workspace.OCResolveConfigurations
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures

class RadSyntaxHighlighterFactory : SyntaxHighlighterFactory() {
    private fun getLanguageStandard(project: Project, virtualFile: VirtualFile): Pair<OCLanguageKind, OCLanguageStandard> {
        val configurations = OCWorkspace.getInstance(project).configurations
        // Only the first element of the returned pair is used, and it can be null; then the kind
        // comes from the PSI file or the file type.
        val resolveConfig = OCResolveConfigurations.findPreselectedOrSuitableConfiguration(project, configurations).first
        val psiFile = PsiManager.getInstance(project).findFile(virtualFile)
        // Tries the resolve configuration first, then the PSI file, then file type and extension.
        // Each source is asked in turn until one gives a kind; C++ is used when none does.
        val languageKind =
            resolveConfig?.getDeclaredLanguageKind(virtualFile)
                ?: psiFile?.let { OCLanguageKindCalculatorBase.tryPsiFile(it) }
                ?: OCLanguageKindCalculatorBase.tryFileTypeAndExtension(project, virtualFile)
                ?: CLanguageKind.CPP
        val compilerSettings = resolveConfig?.getCompilerSettings(languageKind)
        // Gives null when there is no configuration, the feature is absent, or the value is not an
        // OCLanguageStandard.
        val languageStandard = compilerSettings?.compilerFeatures?.get(OCCompilerFeatures.LANGUAGE_STANDARD) as? OCLanguageStandard

        // With no configured standard, the newest one for the kind is used: a C++ kind gets
        // latestCpp, and any other kind gets latestC.
        return languageKind to (languageStandard ?: languageKind.let {
            if (it.isCpp) OCLanguageStandard.latestCpp() else OCLanguageStandard.latestC()
        })
    }

    /**
     * Returns the given file when it is not null; otherwise returns the selected editor's file, or
     * null when no editor is selected.
     */
    private fun getVirtualFileContext(project: Project, virtualFile: VirtualFile?): VirtualFile? {
        if (virtualFile != null) {
            return virtualFile
        }

        val fem = FileEditorManager.getInstance(project)
        val fileEditor = fem?.selectedEditor
        return if (fileEditor != null) fileEditor.file else null
    }

    override fun getSyntaxHighlighter(project: Project?, virtualFile: VirtualFile?): SyntaxHighlighter {
        if (project != null) {
            val vFile = getVirtualFileContext(project, virtualFile)
            if (vFile != null) {
                val (languageKind, languageStandard) = getLanguageStandard(project, vFile)
                return RadFileHighlighter(languageKind, languageStandard)
            }
        }

        return RadFileHighlighter(CLanguageKind.CPP, OCLanguageStandard.latestCpp())
    }
}
