/*
 * Fetches clangd inlay hints for a file and returns one kind of them as a map keyed by offset.
 * getInlayHints builds the parameter-hint config from the parameter provider's flags. It takes the
 * type-hint config from the caller, or else from stored settings. It then asks the started
 * language service for hints, with a callback that waits for the result and stores it in a Ref.
 * Finally it picks the parameter or type map from whatever the Ref holds, falling back to an empty
 * map.
 */
package com.jetbrains.cidr.lang.daemon.clang.namehint

import com.intellij.codeInsight.hints.InlayHintsSettings
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.OCLanguage
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClangdInlayHint
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangNamehintConfigParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionClangTypehintConfigParams
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangdInlayHintData
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.InlayHintKind

/**
 * Base class for Name and Type Hints object from clangd
 */
open class ClangInlayHintsProviderBase {
    /**
     * Reads the stored type-hint settings for the OC language under the type provider's key,
     * creating defaults through createSettings when none are stored, and converts them to clangd
     * config params.
     */
    private fun getTypeHintConfig(): ClionClangTypehintConfigParams {
        val typeHintProvider = ClangInlayTypeHintsProvider()
        val settings = InlayHintsSettings.instance()
        val key = typeHintProvider.key
        val instance = OCLanguage.getInstance()

        return settings.findSettings(key, instance) { typeHintProvider.createSettings() }
            .toConfigParams()
    }

    private fun getParameterHintConfig(): ClionClangNamehintConfigParams {
        val paramHintProvider = ClangInlayParameterHintsProvider.getInstance()

        // The constructor is positional, so the argument order (enum constants, constructor
        // expressions, non-const references, array indices) decides which flag drives which
        // option.
        return ClionClangNamehintConfigParams(
            paramHintProvider.isShowHintsForEnumConstants.get(),
            paramHintProvider.isShowHintsForConstructorExpressions.get(),
            paramHintProvider.isShowHintsForNonConstReferences.get(),
            paramHintProvider.isShowHintsForArrayIndices.get()
        )
    }

    /**
     * @param file PsiFile to get hints for
     * @param hintKind Kind of hints (designator hints are parameter hints)
     * @param typeHintSettings Settings for type hints; when null, the stored settings are used
     */
    private fun getInlayHints(
        file: PsiFile,
        hintKind: InlayHintKind,
        typeHintSettings: ClionClangTypehintConfigParams? = null
    ): Map<Int, ClangdInlayHint> {
        val virtualFile = file.viewProvider.virtualFile
        val hints: Ref<ClangdInlayHintData> = Ref.create()
        val paramHintConfig = getParameterHintConfig()
        // Settings passed in by the caller take precedence, so getTypeHints reflects the settings
        // object handed to the collector rather than the stored copy.
        val typeHintConfig = typeHintSettings ?: getTypeHintConfig()

        // When getIfStarted yields null the request is skipped, the Ref stays unset and the method
        // returns an empty map.
        ClangLanguageServiceProvider.getIfStarted(file.project)?.let { service ->
            service.getInlayHints(
                virtualFile,
                paramHintConfig,
                typeHintConfig
            ) { it ->
                val supplier = it.waitForResult(Long.MAX_VALUE)
                hints.set(supplier?.get() as ClangdInlayHintData?)
            }
        }

        return hints.get()?.let {
            when (hintKind) {
                // Designator hints are served from the same parameterHints map as parameter hints.
                InlayHintKind.Parameter, InlayHintKind.Designator -> it.parameterHints
                InlayHintKind.Type -> it.typeHints
            }
        } ?: mapOf()
    }

    fun getParameterHints(file: PsiFile): Map<Int, ClangdInlayHint> {
        return getInlayHints(file, InlayHintKind.Parameter)
    }

    fun getTypeHints(file: PsiFile, settings: ClionClangTypeHintSettings): Map<Int, ClangdInlayHint> {
        return getInlayHints(file, InlayHintKind.Type, settings.toConfigParams())
    }
}
