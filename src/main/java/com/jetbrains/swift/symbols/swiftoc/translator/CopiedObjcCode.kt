package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.codeInsight.editorActions.TextBlockTransferableData
import java.awt.datatransfer.DataFlavor

/**
 * What a copy from an Objective-C file puts on the clipboard: the whole file text and the copied
 * ranges, so that the paste can rebuild the copied declarations.
 */
class CopiedObjcCode(val fileText: String, val startOffsets: IntArray, val endOffsets: IntArray) : TextBlockTransferableData {
  override fun getFlavor(): DataFlavor = DATA_FLAVOR

  companion object {
    @JvmField
    val DATA_FLAVOR = DataFlavor(CopiedObjcCode::class.java, "Objective-C code")
  }
}
