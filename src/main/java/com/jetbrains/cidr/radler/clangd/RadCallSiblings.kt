package com.jetbrains.cidr.radler.clangd

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.jetbrains.rider.cpp.fileType.lexer.CppTokenTypes
import java.util.stream.Stream
import kotlin.jvm.internal.Ref

/** The element at the offset, or the one just before it when that one is white space or missing. */
fun findNonWhitespaceAtOffset(offset: Int, file: PsiFile): PsiElement? {
  val atOffset = file.findElementAt(offset)
  if (atOffset != null && atOffset !is PsiWhiteSpace) return atOffset
  return if (offset > 0) file.findElementAt(offset - 1)?.takeIf { it !is PsiWhiteSpace } else null
}

/** This element and its siblings before it, nearest first. */
fun PsiElement.leftSiblings(): Stream<PsiElement> = Stream.iterate(this, { it != null }, { it.prevSibling })

/** This element and its siblings after it, nearest first. */
fun PsiElement.rightSiblings(): Stream<PsiElement> = Stream.iterate(this, { it != null }, { it.nextSibling })

/** The opening parenthesis of a call's arguments. */
object CallStartPredicate {
  operator fun invoke(element: PsiElement): Boolean = element.node?.elementType == CppTokenTypes.LPAR
}

/**
 * True up to and with the parenthesis that closes the call opened by the first element it is given;
 * [balance] counts the parentheses open so far.
 */
class AfterCallPredicate(private val balance: Ref.IntRef) {
  operator fun invoke(element: PsiElement): Boolean {
    val inside = balance.element > 0
    when (element.node?.elementType) {
      CppTokenTypes.LPAR -> balance.element++
      CppTokenTypes.RPAR -> balance.element--
    }
    return inside || balance.element > 0
  }
}
