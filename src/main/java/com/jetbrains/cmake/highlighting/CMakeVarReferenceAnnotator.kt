/*
 * Reports malformed variable references inside unbracketed CMake literals as errors. The literal
 * text is lexed, and the tokens are nested into a tree where each reference start opens a
 * VAR_REFERENCE node and each end closes it. That tree is then walked to report missing starts,
 * missing ends and stray tokens. Token offsets are relative to the literal text, so the reported
 * ranges add the literal's textOffset.
 */
package com.jetbrains.cmake.highlighting

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.TokenType
import com.intellij.util.TreeItem
import com.jetbrains.cmake.CMakePsiBundle
import com.jetbrains.cmake.psi.CMakeLiteral
import com.jetbrains.cmake.psi.CMakeTokenTypes
import com.jetbrains.cmake.psi.CMakeVarReferenceLexer
import com.jetbrains.cmake.psi.Token

class CMakeVarReferenceAnnotator : Annotator {

  /**
   * Collects every token the reference lexer yields, with its type, offsets and text, until the
   * lexer reports no type.
   */
  private fun lex(text: String): List<Token> {
    val lexer = CMakeVarReferenceLexer()
    lexer.start(text)

    val tokens = mutableListOf<Token>()
    while (lexer.tokenType != null) {
      val type = lexer.tokenType ?: break
      val start = lexer.tokenStart
      val end = lexer.tokenEnd
      val lexeme = lexer.tokenText
      tokens.add(Token(type, start, end, lexeme))
      lexer.advance()
    }
    return tokens
  }

  override fun annotate(element: PsiElement, holder: AnnotationHolder) {
    if (element !is CMakeLiteral) return

    // Bracket arguments, and text with neither '$' nor '@', are skipped before any lexing.
    if (element.argument.isBracketArgument) return
    if (!element.textContains('$') && !element.textContains('@')) return

    val tokenList = lex(element.text)
    if (!tokenList.any { it.type == CMakeVarReferenceLexer.VAR_REFERENCE_START }) return

    val tree = buildTree(tokenList, element.text)

    doAnnotate(tree, element, holder)
  }

  private fun buildTree(tokens: List<Token>, text: String): TreeItem<Token> {
    // A single token becomes a bare leaf, which doAnnotate ignores because only a COMPLEX_LITERAL
    // root is visited.
    if (tokens.size == 1) return TreeItem(tokens[0])

    // The root spans the whole text; currentNode tracks the innermost reference still open, so
    // nested references become nested nodes.
    val base = TreeItem(Token(COMPLEX_LITERAL, 0, text.length, text))
    var currentNode = base
    tokens.forEach {
      when (it.type) {
        CMakeVarReferenceLexer.VAR_REFERENCE_NAME,
        CMakeTokenTypes.LITERAL,
        TokenType.BAD_CHARACTER -> {
          currentNode.addChild(TreeItem(it))
        }
        CMakeVarReferenceLexer.VAR_REFERENCE_START -> {
          val varReference = TreeItem(Token(VAR_REFERENCE, it.start, it.start + 1, " "))
          currentNode.addChild(varReference)
          currentNode = varReference

          currentNode.addChild(TreeItem(it))
        }
        CMakeVarReferenceLexer.VAR_REFERENCE_END -> {
          currentNode.addChild(TreeItem(it))
          val parent = currentNode.parent
          // An end token with no open reference is at the root: an ERROR_ELEMENT one character
          // past it is added, and the remaining tokens are dropped.
          if (parent == null) {
            currentNode.addChild(TreeItem(Token(TokenType.ERROR_ELEMENT, it.end, it.end + 1, " ")))
            return base
          }
          currentNode = parent
        }
        else -> {
          // Any other token type is stored through errorToken(), to be reported when visit reaches
          // it.
          currentNode.addChild(TreeItem(it.errorToken()))
        }
      }
    }
    // References still open when the tokens run out stay unclosed and are reported by visit as
    // missing an end.
    return base
  }

  private fun doAnnotate(tree: TreeItem<Token>, element: CMakeLiteral, holder: AnnotationHolder) {
    if (tree.data.type != COMPLEX_LITERAL) return

    visit(tree, element, holder)
  }

  private fun visit(node: TreeItem<Token>, element: CMakeLiteral, holder: AnnotationHolder) {
    when (node.data.type) {
      CMakeVarReferenceLexer.VAR_REFERENCE_START,
      CMakeVarReferenceLexer.VAR_REFERENCE_END,
      CMakeVarReferenceLexer.VAR_REFERENCE_NAME,
      CMakeTokenTypes.LITERAL,
      TokenType.BAD_CHARACTER -> {
        // ok
      }
      VAR_REFERENCE -> {
        val children = node.children

        val elementOffset = element.textOffset
        // A reference node with no children, or whose first child is not a start token, is
        // reported as missing a start.
        if (children.size == 0 || children[0].data.type != CMakeVarReferenceLexer.VAR_REFERENCE_START) {
          val start = elementOffset + node.data.start
          val end = if (children.size == 0) node.data.end else children.last().data.end

          holder.newAnnotation(
            HighlightSeverity.ERROR,
            CMakePsiBundle.message("cmake.var.reference.expected.start")
          )
            .range(TextRange(start, end))
            .create()
        }

        // When the last child is not an end token, the error runs from the reference's start to
        // its last child's end; a reference at offset 4 whose last token ends at 9 is marked from
        // textOffset+4 to textOffset+9.
        if (children.size != 0 && children.last().data.type != CMakeVarReferenceLexer.VAR_REFERENCE_END) {
          val start = elementOffset + node.data.start
          val end = elementOffset + children.last().data.end

          // The closer named in the message is '@' when the reference opened with '@', and '}'
          // otherwise.
          val startToken = if (children[0].data.type != CMakeVarReferenceLexer.VAR_REFERENCE_START) null else children[0].data

          holder.newAnnotation(
            HighlightSeverity.ERROR,
            CMakePsiBundle.message("cmake.var.reference.expected.end",
                                   (if (startToken != null && startToken.text == "@") "@" else "}"))
          )
            .range(TextRange(start, end))
            .create()
        }

        for (child in children) {
          visit(child, element, holder)
        }
      }
      COMPLEX_LITERAL -> {
        for (child in node.children) {
          visit(child, element, holder)
        }
      }

      TokenType.ERROR_ELEMENT -> {
        val elementOffset = element.textOffset
        // The start is clamped to the last character, so in a literal of length 5 an error token
        // placed at offset 5 starts at 4.
        val start = elementOffset + minOf(node.data.start, element.textLength - 1)
        // An error reaching the literal's end, such as the one added past an unmatched end, is
        // marked as one character at its start, kept inside the literal.
        val end = if (node.data.end >= element.textLength) {
          start + 1
        }
        else {
          elementOffset + node.data.end
        }

        holder.newAnnotation(
          HighlightSeverity.ERROR,
          CMakePsiBundle.message("cmake.var.reference.incorrect")
        )
          .range(TextRange(start, end))
          .create()
      }
      else -> {

        // Any other token type is reported the same way, except that its start is not clamped.
        val elementOffset = element.textOffset
        val start = elementOffset + node.data.start
        val end = if (node.data.end >= element.textLength) {
          start + 1
        }
        else {
          elementOffset + node.data.end
        }

        holder.newAnnotation(
          HighlightSeverity.ERROR,
          CMakePsiBundle.message("cmake.var.reference.incorrect")
        )
          .range(TextRange(start, end))
          .create()
      }
    }
  }

}
