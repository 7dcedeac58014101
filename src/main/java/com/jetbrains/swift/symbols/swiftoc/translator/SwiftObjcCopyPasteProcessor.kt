/*
 * Converts Objective-C code copied from an OCFile into Swift when it is pasted into a Swift file.
 * On copy, collectTransferableData stores the whole source text with the selection offsets as
 * CopiedObjcCode. On paste, extractTransferableData reads that data back from the clipboard.
 * processTransferableData then checks the options, indexing state and paste position, asks for
 * confirmation, translates the copied elements with SwiftObjcTranslator, and replaces the pasted
 * text in one undo-transparent write action.
 */
package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.codeInsight.editorActions.CopyPastePostProcessor
import com.intellij.codeInsight.editorActions.TextBlockTransferableData
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.codeStyle.CodeStyleManager
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContextUtil
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.swift.codeinsight.codestyle.SwiftReferenceAdjuster
import com.jetbrains.swift.psi.SwiftFile
import java.awt.datatransfer.Transferable

class SwiftObjcCopyPasteProcessor : CopyPastePostProcessor<TextBlockTransferableData>() {
  private val LOG = Logger.getInstance(SwiftObjcCopyPasteProcessor::class.java)

  var context: OCInclusionContext? = null

  override fun collectTransferableData(file: PsiFile?, editor: Editor?, startOffsets: IntArray, endOffsets: IntArray): List<TextBlockTransferableData> {
    if (file !is OCFile) {
      return emptyList()
    }
    // The full file text is stored, and the start and end offset arrays mark the copied ranges
    // within it.
    val fileText = file.text
    return listOf(CopiedObjcCode(fileText, startOffsets, endOffsets))
  }

  override fun extractTransferableData(content: Transferable): List<TextBlockTransferableData> {
    try {
      if (content.isDataFlavorSupported(CopiedObjcCode.DATA_FLAVOR)) {
        return listOf(content.getTransferData(CopiedObjcCode.DATA_FLAVOR) as TextBlockTransferableData)
      }
    }
    catch (e: Throwable) {
      // A failure while reading the clipboard is logged and treated as having no copied data.
      LOG.error(e)
    }
    return emptyList()
  }

  override fun processTransferableData(project: Project, editor: Editor, bounds: RangeMarker,
                                       caretOffset: Int, indented: Ref<Boolean>, values: List<TextBlockTransferableData>) {
    // The != true check also returns when getInstance() yields null, so conversion needs an
    // explicit true.
    if (ConvertOptions.getInstance()?.ENABLE_CONVERSION != true) {
      return
    }
    // Stops during indexing; the != false check also stops when no service is returned.
    if (DumbService.getInstance(project)?.isDumb != false) {
      return
    }
    // single() throws unless exactly one transferable value was collected for this paste.
    val copiedObjcCode = values.single() as CopiedObjcCode
    val conversionData = ConversionData(copiedObjcCode, project)
    val file = conversionData.sourceFile
    val document = editor.document
    // Only pastes into a Swift file are converted; in any other file the pasted text stays as it
    // is.
    val targetFile = PsiDocumentManager.getInstance(project).getPsiFile(document) as? SwiftFile ?: return
    if (!isConversionPosition(targetFile, bounds.startOffset)) {
      return
    }
    // The dialog appears only when it is not suppressed; conversion proceeds if it is suppressed
    // or the user answers yes.
    if (!(ConvertOptions.getInstance().DONT_SHOW_CONVERT_DIALOG || showConvertDialog(project))) {
      return
    }

    val configuration = OCInclusionContextUtil.getActiveConfiguration(file)!!
    val context = OCInclusionContext.sourceParsingContext(configuration, CLanguageKind.OBJ_C, file)
    val translator = SwiftObjcTranslator(file, project, context, configuration)

    val translated = translator.translate(conversionData.elements)

    val proc = CommandProcessor.getInstance()
    val manager = CodeStyleManager.getInstance(project)
    // The replacement, reformat and reference shortening run together in a write action, which
    // document and PSI edits require.
    proc.runUndoTransparentAction {
      runWriteAction {
        val start = bounds.startOffset
        document.replaceString(start, bounds.endOffset, translated.text)
        manager.reformatText(targetFile, start, bounds.endOffset)
        SwiftReferenceAdjuster.shortenReferences(targetFile)
        // Taken from the range marker, so the caret lands at the end of the inserted code after
        // reformatting.
        editor.caretModel.moveToOffset(bounds.endOffset)
      }
    }
  }

  private fun isConversionPosition(file: SwiftFile, offset: Int): Boolean {
    // Offset 0 has no preceding element, so pasting at the start of the file always qualifies.
    if (offset == 0) return true
    // Inspects the element before the offset; for example, a paste at offset 10 examines the
    // element covering character 9.
    val element = file.findElementAt(offset - 1) ?: return false
    // Counts as a token boundary when the element before the offset ends exactly at it.
    return element is PsiWhiteSpace || element.textRange.endOffset == offset
  }
}
