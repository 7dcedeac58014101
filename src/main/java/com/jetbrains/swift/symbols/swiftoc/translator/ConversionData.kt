package com.jetbrains.swift.symbols.swiftoc.translator

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileFactory
import com.jetbrains.cidr.lang.OCLanguage
import com.jetbrains.cidr.lang.psi.OCFile

/**
 * The copied Objective-C code parsed again: the file made from the copied file's text, and the
 * topmost elements that lie inside the copied ranges, in order.
 */
class ConversionData(copied: CopiedObjcCode, project: Project) {
  val sourceFile: OCFile =
    PsiFileFactory.getInstance(project).createFileFromText("copied.m", OCLanguage.getInstance(), copied.fileText) as? OCFile
    ?: throw IllegalStateException("The copied Objective-C code could not be parsed")

  val elements: List<PsiElement> = copied.startOffsets.indices.flatMap { i ->
    elementsInRange(copied.startOffsets[i], copied.endOffsets[i])
  }

  private fun elementsInRange(start: Int, end: Int): List<PsiElement> {
    val result = mutableListOf<PsiElement>()
    var element = sourceFile.findElementAt(start)
    while (element != null && element.textRange.startOffset < end) {
      // Climb to the topmost ancestor that still starts at the same offset and ends inside the range.
      var top: PsiElement = element
      while (top.parent != null && top.parent !== sourceFile &&
             top.parent.textRange.startOffset == top.textRange.startOffset && top.parent.textRange.endOffset <= end) {
        top = top.parent
      }
      if (top.textRange.endOffset <= end) result += top
      element = top.nextSibling ?: sourceFile.findElementAt(top.textRange.endOffset)
    }
    return result
  }
}
