/*
 * Converts clangd location strings into IDE Location objects with document offsets, and builds
 * DFATuple lists whose attributes carry those locations together with a preview of the source
 * text. ParsedLocation.getLocation maps 1-based lines and columns onto offsets in the file's
 * document. The public retrieveLocation runs parsing and document access inside a read action.
 * parseDFATuples first parses every function and attribute string, checking for cancellation
 * between tuples, then resolves all of them to locations and previews in a single read action.
 */
@file:JvmName("ClangdLocationParserKt")

package com.jetbrains.cidr.lang.daemon.clang.clangd

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.findDocument
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.DFATuple
import com.intellij.rml.dfa.atttributes.Location
import com.jetbrains.cidr.lang.OCLanguageUtilsBase
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter
import com.jetbrains.cidr.lang.dfa.attributes.DFARawTuple
import kotlin.math.max
import kotlin.math.min

private fun ParsedLocation.getLocation(): Location? {
  val document = this.fileInfo.file?.findDocument() ?: return null
  // Gives null for files in an unsupported language or when the end line lies past the document's
  // last line.
  if (!OCLanguageUtilsBase.isSupported(fileInfo.file!!) || line2 > document.lineCount) return null

  // Lines and columns are 1-based; line1=3, col1=5 gives the start offset of line index 2 plus 4.
  val offset1 = document.getLineStartOffset(line1 - 1) + col1 - 1
  val offset2 = document.getLineStartOffset(line2 - 1) + col2 - 1
  // The offsets are ordered so that offset1 never exceeds offset2, and an empty mode is stored as
  // null.
  return Location(
    path = fileInfo.filePath,
    offset1 = min(offset1, offset2),
    offset2 = max(offset1, offset2),
    lineNo = line1,
    colNo = col1,
    mode = if (mode.isNullOrEmpty()) null else mode
  )
}

fun retrieveLocation(text: String, urlConverter: ClangUrlConverter?): Location? {
  return runReadAction {
    val parsedLocation = ClangdLocationParser(urlConverter).retrieveLocation(text) ?: return@runReadAction null
    parsedLocation.getLocation()
  }
}

/**
 * The location this engine attribute names in a file of the project, as [retrieveLocation] finds it.
 */
fun String.retrieveLocation(project: Project, urlConverter: ClangUrlConverter?): Location? = retrieveLocation(this, urlConverter)

/**
 * Puts a space before each capital, lowercases and trims, so "MoveOnly" becomes "move only".
 */
private fun convertCamelHumps(text: String): String = text.replace(Regex("[A-Z]"), " \$0").lowercase().trim()

private fun parseAttribute(attr: String, parsedLocation: ParsedLocation?): Attribute {
  val location = parsedLocation?.getLocation()
  val prettyPrintedLocation = location?.run {
    val document = parsedLocation.fileInfo.file?.findDocument()
    // A location whose document has no text previews as "<empty>".
    val text = document?.text ?: return@run "<empty>"
    // offset2 is inclusive, hence the +1; the start is clamped to the last index and the end to the text length.
    val js = text.substring(min(offset1, text.length - 1), min(offset2 + 1, text.length)) +
             (mode?.let { " (" + convertCamelHumps(it) + ")" } ?: "")
    js

  }
  // Without a location, the raw attribute string is used as its display text.
  return Attribute(attr, location, prettyPrintedLocation ?: attr)
}

fun parseDFATuples(tuples: List<DFARawTuple>, urlConverter: ClangUrlConverter?): List<DFATuple> {
  val parser = ClangdLocationParser(urlConverter)

  // Keyed by the raw string, so a function or attribute that appears in several tuples is stored
  // once, and a repeat parse overwrites the earlier entry with the same result.
  val attrToLocations = mutableMapOf<String, ParsedLocation?>()
  for (rawTuple in tuples) {
    ProgressManager.checkCanceled()

    if (rawTuple.function.isNotEmpty()) {
      attrToLocations[rawTuple.function] = parser.retrieveLocation(rawTuple.function)
    }

    for (attr in rawTuple.attributes) {
      attrToLocations[attr] = parser.retrieveLocation(attr)
    }
  }
  // All getLocation calls made by parseAttribute run inside this one read action.
  return runReadAction {
    tuples.map { rawTuple ->
      DFATuple(
        relation = rawTuple.relation,
        function = if (rawTuple.function.isEmpty()) null else parseAttribute(rawTuple.function, attrToLocations[rawTuple.function]),
        attributes = rawTuple.attributes.map { attr ->
          parseAttribute(attr, attrToLocations[attr])
        })
    }
  }
}
