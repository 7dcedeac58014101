// Stand-in for the host's generated rd formatter model: the backend's formatting calls on text and documents.
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.RdCall
import com.jetbrains.rd.ide.model.Solution

data class RdTextRange(val startOffset: Int, val endOffset: Int)

/** A language as the backend names it. */
data class RdLanguage(val id: String)

/** The backend's id of a document. */
data class RdDocumentId(val id: String)

/** Text to format (with the path it comes from, if any), the range in it and its language. */
data class RdStringRange(val text: String, val filePath: String?, val range: RdTextRange, val language: RdLanguage)

data class RdDocumentRange(val documentId: RdDocumentId, val range: RdTextRange, val language: RdLanguage)

class FormatterModel {
  /** Answers with the formatted text. */
  val doFormatText: RdCall<RdStringRange, String> = RdCall()
  val doFormatDocument: RdCall<RdDocumentRange, Unit> = RdCall()
  /** Answers with the backend's code style as .clang-format text. */
  val exportClangFormat: RdCall<Unit, String> = RdCall()
}

val Solution.formatterModel: FormatterModel
  get() = getOrCreateExtension("formatterModel") { FormatterModel() }
