/*
 * Supplies inline parameter-name hints for the OC language from the name hints that clang
 * computes. Both getHintInfo and getParameterHints go through getHintInfoForElement. It fetches
 * the parsed clang file's name hints from the language service, waits on them, and picks the one
 * function whose hint positions include the element's offset. Each position is a line and column
 * turned into a document offset. getHintInfo turns that function into a name and parameter pattern
 * for blacklist matching, while getParameterHints returns at most one inlay. Both return nothing
 * unless isEnabled holds and the element is a leaf.
 */
package com.jetbrains.cidr.lang.daemon.clang.namehint

import com.intellij.codeInsight.hints.HintInfo
import com.intellij.codeInsight.hints.InlayInfo
import com.intellij.codeInsight.hints.InlayParameterHintsExtension
import com.intellij.codeInsight.hints.InlayParameterHintsProvider
import com.intellij.codeInsight.hints.Option
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.ex.EditorSettingsExternalizable
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.tree.LeafElement
import com.jetbrains.cidr.lang.OCBundle
import com.jetbrains.cidr.lang.OCLanguage
import com.jetbrains.cidr.lang.daemon.clang.ClangResponseTimeoutException
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import java.util.concurrent.Future
import java.util.function.Supplier

class ClangInlayParameterHintsProvider : InlayParameterHintsProvider {

    companion object {
        /**
         * Casts whatever provider is registered for the OC language, so a different registered
         * provider type would throw a ClassCastException here.
         */
        fun getInstance() : ClangInlayParameterHintsProvider =
            InlayParameterHintsExtension.forLanguage(OCLanguage.getInstance()) as ClangInlayParameterHintsProvider
    }

    /**
     * Returns an empty list when the service has no parsed clang file for this virtual file, or
     * when the wait yields no supplier; the future's result is cast to a Supplier of the hint
     * list.
     */
    private fun getNamehints(file: PsiFile, timeoutMs: Long): List<ClangNamehintInfo> {
        val service = ClangLanguageServiceProvider.getLanguageService(file.project)
        val parsedClangFile = service.getParsedClangFile(file.virtualFile) ?: return emptyList()
        @Suppress("UNCHECKED_CAST")
        val supplier = ClangUtils.waitForClangFuture(parsedClangFile.namehints as Future<*>, timeoutMs, "clang namehint")
            as Supplier<List<ClangNamehintInfo>>?
        return supplier?.get() ?: emptyList()
    }

    private fun getHintInfoForElement(element: PsiElement, timeoutMs: Long): ClangNamehintInfo? {
        val file = element.containingFile ?: return null
        val hints = getNamehints(file, timeoutMs)
        val document = PsiDocumentManager.getInstance(file.project).getDocument(file) ?: return null
        // Yields null both when no hint sits at the element's offset and when more than one
        // function's hints do.
        return hints.singleOrNull { hintInfo ->
            hintInfo.hints
            .filter { it.lineNumber < document.lineCount }
            .map {  document.getLineStartOffset(it.lineNumber) + it.columnNumber }
            .any { it == element.textOffset }
        }
    }

    /**
     * Only leaf elements are checked, so hints are looked up for single tokens rather than for
     * composite elements.
     */
    private fun isLeafElem(elem: PsiElement) = elem is LeafElement

    override fun getHintInfo(element: PsiElement): HintInfo? {
        if (!isEnabled) return null
        if (!isLeafElem(element)) return null

        try {
            // Waits at most 100 ms for clang; a timeout throws ClangResponseTimeoutException,
            // which is caught below.
            val hintInfo = getHintInfoForElement(element, 100)
            // A matched function with a blank name yields no HintInfo, so no blacklist pattern is
            // built for it.
            if (hintInfo == null || hintInfo.funcName.isBlank()) return null

            // Blank parameter names become "*" so they still match wildcard patterns such as
            // "std::min(*, *)".
            return ClangFunctionInfo(hintInfo.funcName, hintInfo.parameters.map { if (it.name.isBlank()) "*" else it.name })
        } catch (crte: ClangResponseTimeoutException) {
            // On timeout no HintInfo is returned, while getParameterHints for the same element
            // still waits without limit.
            return null
        }
    }

    override fun getParameterHints(element: PsiElement): List<InlayInfo> {
        if (!isEnabled) return emptyList()
        if (!isLeafElem(element)) return emptyList()

        // Waits for clang with no time limit.
        val hintInfo = getHintInfoForElement(element, Long.MAX_VALUE) ?: return emptyList()
        // The document is looked up again here because getHintInfoForElement does not return it.
        val document = PsiDocumentManager.getInstance(element.project).getDocument(element.containingFile) ?: return emptyList()

        // Null when no named hint sits at the element's offset, or when several do.
        val hint = hintInfo.hints.singleOrNull {
            // Uses the same line-bound check and offset rule as getHintInfoForElement, and also
            // skips blank-named hints so no empty inlay is produced.
            it.lineNumber < document.lineCount &&
            document.getLineStartOffset(it.lineNumber) + it.columnNumber == element.textOffset
                    && !it.name.isBlank()
        }
        if (hint != null) {
            val offset = document.getLineStartOffset(hint.lineNumber) + hint.columnNumber
            return listOf(InlayInfo(hint.name, offset, false))
        }
        return emptyList()
    }

    /**
     * Hints from this provider are not shown while it is disabled.
     */
    override fun canShowHintsWhenDisabled(): Boolean = false

    /**
     * Hints stay on in unit test mode whatever the editor setting says, so tests don't depend on
     * it.
     */
    val isEnabled get() = EditorSettingsExternalizable.getInstance().isShowParameterNameHints
            || ApplicationManager.getApplication().isUnitTestMode

    /**
     * Exposes the five options declared below as configurable settings.
     */
    override fun getSupportedOptions(): List<Option> = listOf(
        isShowHintsForEnumConstants,
        isShowHintsForConstructorExpressions,
        isShowHintsForMacroExpressions,
        isShowHintsForNonConstReferences,
        isShowHintsForArrayIndices
    )

    /**
     * Returns the fixed patterns in defaultBlacklist, whose calls get no hints by default.
     */
    override fun getDefaultBlackList(): Set<String> = defaultBlacklist

    /**
     * The explanation text comes from OCBundle rather than being written inline.
     */
    override fun getBlacklistExplanationHTML(): String = OCBundle.message("oc.inlay.hints.blacklist.pattern.explanation")

    /**
     * Each Option takes an id, a description and a default of true, so every option listed here
     * starts enabled.
     */
    val isShowHintsForEnumConstants = Option("oc.clangd.namehints.enums",  "Show hints for enum constants.", true)
    val isShowHintsForConstructorExpressions = Option("oc.clangd.namehints.construct.expr",  "Show hints for constructor expressions.", true)
    val isShowHintsForMacroExpressions = Option("oc.clangd.namehints.macro.expr",  "Show hints for macros.", true)
    val isShowHintsForNonConstReferences = Option("oc.clangd.namehints.non.const.references",  "Show '&' for non-const references.", true)
    val isShowHintsForArrayIndices = Option("oc.clangd.namehints.array.indices",  "Show hints for array indices.", true)

    /**
     * Patterns match the name and parameter list built in getHintInfo; a leading "*" matches any
     * prefix, as in "*strcmp(*, *)".
     */
    private val defaultBlacklist = setOf(
        "assert(*)",
        "std::forward(*)",
        "std::min(*, *)",
        "std::max(*, *)",
        "*strcmp(*, *)",
        "*strncmp(*, *, *)",
        "*wcscmp(*, *)",
        "std::vector::push_back(*)",
        "std::array::array(*)"
    )
}
