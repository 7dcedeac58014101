/*
 * An intention that replaces one macro use at the caret with its preprocessed text, obtained from
 * the clangd service. isAvailable asks the service where the identifier under the caret is
 * defined, with a bounded wait. It offers the action only if one of the definitions is a macro
 * that lies outside the identifier itself. invoke asks for a preprocessing substitution inside a
 * non-blocking read action, off the UI thread, and gets back the text and its document range. It
 * then writes that text over the range on the UI thread inside a write command.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions

import com.intellij.codeInsight.intention.impl.BaseIntentionAction
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.cidr.CidrLogService
import com.jetbrains.cidr.lang.daemon.ClangdBundle
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangSym
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangLanguageServiceUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionClangPreprocessResult

import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException

class ClangdSubstituteMacroOnceAction : BaseIntentionAction() {
    init {
        // The same localized text also serves as the family name and as the name of the write
        // command.
        text = ClangdBundle.message("intention.clangd.substitute.one.macro")
    }

    override fun getFamilyName(): String = text

    override fun isAvailable(project: Project, editor: Editor?, psiFile: PsiFile?): Boolean {
        if (editor == null) return false
        val vFile = editor.virtualFile ?: return false
        val doc = FileDocumentManager.getInstance().getDocument(vFile) ?: return false
        // The availability check only uses a service that is already running, while invoke may
        // start one.
        val service = ClangLanguageServiceProvider.getIfStarted(project) ?: return false

        // Without an identifier at the caret the action is unavailable; the range is also used
        // below to discard definitions that fall inside the identifier.
        val srcIdentRange = ClangUtils.findIdentifierRange(doc.immutableCharSequence,
                                                           editor.caretModel.offset) ?: return false

        // Set only inside the gotoDefinition callback, so it stays false unless that callback has
        // run and found a qualifying macro.
        var caretAtMacro = false
        service.gotoDefinition(vFile, editor.caretModel.offset) {
            try {
                caretAtMacro =
                    it.waitForResult<List<ClangSym>>(100L)
                        .orEmpty()
                        .any {
                            // Definitions that are not macros never make the action available.
                            if (!it.isMacro) return@any false
                            // A macro defined in another file counts at once; its offset is not
                            // compared with the range, because it belongs to a different document.
                            if (LocalFileSystem.getInstance().findCachedFilesForPath(it.startLoc.path).any { vFile == it }.not()) return@any true

                            // note: if symbol is inside the range of the source identifier, it is definitely not external and not a substitution too
                            !srcIdentRange.contains(it.startLoc.position.getOffset(doc))
                        }
            }
            catch (e: TimeoutException) {
                // no answer in time: the caret is not treated as being at a macro
            }
            catch (e: IndexOutOfBoundsException) {
                // an unmappable definition position is treated as not being at a macro
            }
        }

        // False on timeout, on an unmappable position, or when no definition qualifies.
        return caretAtMacro
    }

    override fun invoke(project: Project, editor: Editor?, psiFile: PsiFile?) {
        if (editor == null) return
        val vFile = editor.virtualFile ?: return
        // Unlike isAvailable, this may start the service.
        val service = ClangLanguageServiceProvider.getOrStart(project) ?: return

        val action = ReadAction
            .nonBlocking<Triple<String, Int, Int>?> {
                // Stays null unless the callback receives a valid range; a null value means no
                // edit is made.
                var substitution: Triple<String, Int, Int>? = null
                service.preprocessSubstitution(vFile, editor.caretModel.offset, 1) {
                    try {
                        // A null result from the service leaves the substitution unset.
                        val preprocessed = it.waitForResult<CLionClangPreprocessResult?>() ?: return@preprocessSubstitution
                        if (preprocessed.range.isValid) {
                            // The LSP line/character positions are turned into offsets in the
                            // editor's current document.
                            val startOffset = preprocessed.range.start.toPosition().let { p -> ClangLanguageServiceUtils.lspPos2Offset(editor.document, p) }
                            val endOffset = preprocessed.range.end.toPosition().let { p -> ClangLanguageServiceUtils.lspPos2Offset(editor.document, p) }

                            // Trimming drops leading and trailing whitespace from the output, so "
                            // 42\n" is inserted as "42".
                            substitution = Triple(preprocessed.getOutput().trim(), startOffset, endOffset)
                        }
                    }
                    catch (e: ExecutionException) {
                        // A failed request is only logged and leads to no edit.
                        CidrLogService.LOG.warn(e)
                    }
                }

                substitution
            }
            .finishOnUiThread(ModalityState.defaultModalityState()) {
                if (it == null) return@finishOnUiThread

                WriteCommandAction.writeCommandAction(project).withName(text).run<RuntimeException> {
                    // Replaces the text from start to end; for example, a three-character macro
                    // name at offsets 10 to 13 replaced by "42" moves all later text back by one.
                    editor.document.replaceString(it.second, it.third, it.first)
                }
            }

        // Submissions with the same project, editor and action class are coalesced, so an older
        // unfinished computation is cancelled in favour of the newer one.
        action.coalesceBy(project, editor, ClangdSubstituteMacroOnceAction::class).submit(AppExecutorUtil.getAppExecutorService())
    }
}
