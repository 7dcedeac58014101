/*
 * Turns a clangd code action into an IDE quick fix that is always offered, titled with the
 * action's capitalised title. invoke gathers the action's text edits for each Document they
 * resolve to and applies them as string replacements. It then commits each edited document so its
 * PSI reflects the new text.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.daemon.ClangdBundle
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangLanguageServiceUtils.lspPos2Offset
import com.jetbrains.cidr.lang.quickfixes.OCQuickFix
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.TextEdit

class OCClangdQuickFix(val fixit: CodeAction) : OCQuickFix() {
  override fun getFamilyName() = ClangdBundle.message("language.cpp.clangd.quick.fix")

  override fun getTextInternal() = StringUtil.capitalize(fixit.title)

  override fun isAvailable() = true

  override fun invoke(file: PsiFile?, project: Project) {
    if (file == null) return
    val documentManager = FileDocumentManager.getInstance()
    val docToTextEdits = mutableMapOf<Document, MutableList<TextEdit>>()
    // Several URIs can resolve to the same Document, so their edits are merged into one list. A
    // URI with no virtual file or no document is skipped without notice.
    fixit.edit.changes.forEach { (uri, edits) ->
      val vfs = VirtualFileManager.getInstance().findFileByUrl(uri) ?: return@forEach
      val doc = documentManager.getDocument(vfs) ?: return@forEach
      if (docToTextEdits.containsKey(doc))
        docToTextEdits[doc]!!.addAll(edits)
      else
        docToTextEdits[doc] = edits.toMutableList()
    }
    if (docToTextEdits.isEmpty()) return
    docToTextEdits.forEach { (document, edits) ->
      // Apply edits from the end of the document so earlier offsets stay valid
      edits.sortedByDescending { lspPos2Offset(document, it.range.start) }.forEach {
        document.replaceString(lspPos2Offset(document, it.range.start), lspPos2Offset(document, it.range.end), it.newText)
      }
      // The commit happens once per document, after all of that document's replacements.
      PsiDocumentManager.getInstance(project).commitDocument(document)
    }
  }
}
