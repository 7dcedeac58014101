/*
 * Generates a definition for one C++ function symbol and writes it into the documents. invoke must
 * run on the dispatch thread. It first computes the replacements in a cancellable modal task under
 * a read action, then makes the affected files writable. Each replacement is then wrapped in a
 * range marker, and separate write actions apply the text and, after the documents commit,
 * reformat it. The first result is then shown in the editor, and the markers, which track the
 * inserted text across these edits, are disposed when the use block ends.
 */
package com.jetbrains.cidr.lang.generate.actions

import com.intellij.codeInsight.FileModificationService
import com.intellij.concurrency.SensitiveProgressWrapper
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.progress.util.ProgressIndicatorUtils
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.text.CharArrayUtil
import com.jetbrains.cidr.lang.OCBundle
import com.jetbrains.cidr.lang.generate.OCCaretLocation
import com.jetbrains.cidr.lang.generate.OCCppDefinitionsUtil
import com.jetbrains.cidr.lang.generate.OCGenerateUtil
import com.jetbrains.cidr.lang.generate.OCGenerateUtil.Replacement
import com.jetbrains.cidr.lang.refactoring.util.OCChangeUtil
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol
import com.jetbrains.cidr.lang.util.OCCodeInsightUtil

import java.io.Closeable

class OCGenerateDefinitionActionHandler(
        val project: Project,
        val file: PsiFile,
        val symbol: OCFunctionSymbol,
        val policy: OCCppDefinitionsUtil.InlinePolicy,
        private val allowPossible: Boolean
) {
    operator fun invoke() {
        ApplicationManager.getApplication().assertIsDispatchThread()

        // Throws ProcessCanceledException when the modal task produced no result, so on
        // cancellation no file is touched.
        val replacements = calculateReplacementsUnderProgress()

        // Returns silently if any affected file cannot be prepared for writing.
        if (!FileModificationService.getInstance().preparePsiElementsForWrite(OCGenerateUtil.getAffectedFiles(replacements)))
            return

        // use disposes every marker when the block ends, even if replacing or reformatting throws.
        getReplacementsWithMarkers(replacements, project).use { markers ->
            ApplicationManager.getApplication().runWriteAction(Computable {
                markers.doReplace()
            })

            // Reformatting needs committed PSI, so it and the editor jump happen only when every
            // document commits; otherwise the replaced text is left unformatted.
            if (PsiDocumentManager.getInstance(project).commitAllDocumentsUnderProgress()) {
                ApplicationManager.getApplication().runWriteAction(Computable {
                    markers.reformat()
                })

                markers.showInEditor()
            }
        }
    }

    private fun calculateReplacementsUnderProgress(): List<Replacement> {
        var result: List<Replacement>? = null

        // The third argument makes the task cancellable; result is left null if the computation
        // does not finish, and the return below turns that into a cancellation.
        object : Task.Modal(project, OCBundle.message("generate.definitions.progress.text"), true) {
            override fun run(indicator: ProgressIndicator) {
                // Computes in a read action that gives way to pending write actions; the wrapper
                // lets the indicator's cancellation reach the computation.
                ProgressIndicatorUtils.runInReadActionWithWriteActionPriority(
                        Runnable { result = replacements },
                        SensitiveProgressWrapper(indicator)
                )
            }
        }.queue()

        return result ?: throw ProcessCanceledException()
    }

    /**
     * Recomputed on every access; empty when shouldGenerate returns false.
     */
    private val replacements: List<Replacement>
        get() {
            if (shouldGenerate()) {
                val location = OCCaretLocation.byFile(file)
                val container = OCCppDefinitionsUtil.getFunctionParent(symbol, file.project)

                // Without an existing definition of the symbol, a new one is inserted at the location.
                val definition = symbol.locateFunctionDefinition(location.project)
                // Holds the existing definition when one was found, otherwise nothing.
                val predefPSIs: List<PsiElement> = listOfNotNull(definition)

                return OCCppDefinitionsUtil.getGenerateDefinitionReplacements(
                        location,
                        container,
                        listOf(symbol),
                        predefPSIs,
                        policy,
                        true
                )
            }
            return emptyList()
        }

    /**
     * Maps the three-way verdict to a yes or no, with POSSIBLE decided by allowPossible.
     */
    private fun shouldGenerate(): Boolean {
        return when (OCCppDefinitionsUtil.shouldGenerateDefinitionsFor(symbol, true, file.project)) {
            OCCppDefinitionsUtil.SHOULD_GENERATE_DEFINITION.NO -> false
            OCCppDefinitionsUtil.SHOULD_GENERATE_DEFINITION.POSSIBLE -> allowPossible
            OCCppDefinitionsUtil.SHOULD_GENERATE_DEFINITION.REQUIRED -> true
        }
    }

    data class ReplAndMarker(val replacement: Replacement, val marker: RangeMarker)

    /**
     * Groups the markers so a single close releases all of them.
     */
    data class ReplAndMarkers(val items: Collection<ReplAndMarker>) : Closeable {
        override fun close() {
            items.forEach { it.marker.dispose() }
        }

        fun doReplace() {
            items.forEach {
                // Offsets come from the marker, not from the replacement's original range, so
                // shifts caused by earlier replacements in the same document are already applied.
                it.marker.document.replaceString(it.marker.startOffset, it.marker.endOffset, it.replacement.text)
            }
        }

        fun reformat() {
            items.forEach {
                val startOffset = it.marker.startOffset
                // Extends the end past the spaces, tabs and newlines that follow the marker, e.g.
                // a marker ending at 40 followed by "\n\n}" gives 42, so trailing blank lines are
                // reformatted too.
                val endOffset = CharArrayUtil.shiftForward(it.marker.document.charsSequence, it.marker.endOffset, " \t\n")
                OCChangeUtil.reformatTextIfNotInjected(it.replacement.position.file, startOffset, endOffset)
            }
        }

        fun showInEditor() {
            items.firstOrNull()?.let {
                // Only the first replacement is opened, and the predicate accepts every element.
                OCCodeInsightUtil.showCallableInEditorAndSelectBody(it.replacement.position.file, it.marker, { true })
            }
        }
    }

    private fun getReplacementsWithMarkers(replacements: List<Replacement>, project: Project): ReplAndMarkers {
        val replacementsWithMarkers = ArrayList<ReplAndMarker>()

        for (r in replacements) {
            // Replacements whose file has no document are skipped, so they are neither applied,
            // reformatted nor shown.
            val document = PsiDocumentManager.getInstance(project).getDocument(r.position.file)
                ?: continue

            val marker = document.createRangeMarker(r.position.range)
            // Greedy to the right, so text inserted at the marker's end, as when an empty range is
            // replaced, becomes part of the span that reformat and showInEditor use.
            marker.isGreedyToRight = true

            replacementsWithMarkers.add(ReplAndMarker(r, marker))
        }

        return ReplAndMarkers(replacementsWithMarkers)
    }
}
