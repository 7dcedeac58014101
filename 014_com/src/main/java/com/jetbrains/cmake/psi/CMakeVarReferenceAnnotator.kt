/*
 * Finds malformed variable references inside CMake literals and reports them as error annotations.
 * The literal's text is lexed again into tokens, and these are nested into a tree: each opening
 * token starts a VAR_REFERENCE node, and each end token closes it. The tree is then walked to
 * report errors. Token offsets are relative to the literal text, so they are shifted by the
 * element's text offset when annotating. Bracket arguments, and literals with no reference opening
 * token, are skipped.
 */
package com.jetbrains.cmake.psi

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.TokenType
import com.intellij.util.TreeItem
import com.jetbrains.cmake.CMakeBundle

class CMakeVarReferenceAnnotator : Annotator {
  override fun annotate(element: PsiElement, holder: AnnotationHolder) {
    if (element !is CMakeLiteral) return
    if (element.argument.isBracketArgument) {
      return
    }
    val literalText = element.text

    val lexed = lex(literalText)
    if (lexed.isEmpty()) return
    // Literals without a reference opening token need no checking, so no tree is built for them.
    if (lexed.none { it.type == CMakeVarReferenceLexer.VAR_REFERENCE_START }) return
    val tree = buildTree(lexed, literalText)
    doAnnotate(tree, element, holder)
  }

  private fun lex(text: String): List<Token> {
    val lexer = CMakeVarReferenceLexer()
    lexer.start(text)

    val result = ArrayList<Token>()
    while (lexer.tokenType != null) {
      val type = lexer.tokenType
      val start = lexer.tokenStart
      val end = lexer.tokenEnd
      // The loop condition guarantees tokenType is non-null here. Start and end are offsets within
      // the literal text.
      result.add(Token(type!!, start, end, lexer.tokenText))
      lexer.advance()
    }
    return result
  }

  private fun buildTree(tokens: List<Token>, text: String): TreeItem<Token> {
    // A single token becomes the root itself, so doAnnotate finds no COMPLEX_LITERAL root and
    // reports nothing.
    if (tokens.size == 1) return TreeItem(tokens[0])

    // The root spans the whole literal. Each token is added to the current node, which moves down
    // on an opening token and back to its parent on an end token. For example, "a${b}c" gives root
    // children a, VAR_REFERENCE and c, where the VAR_REFERENCE holds ${, b and }.
    val base: TreeItem<Token> = TreeItem(Token(COMPLEX_LITERAL, 0, text.length, text))
    var result: TreeItem<Token> = base
    for (token in tokens) {
      val type = token.type
      if (type == CMakeVarReferenceLexer.VAR_REFERENCE_START) {
        // The node gets a one-character range at the opening token's start, and its real extent is
        // taken from its children.
        val varRef: TreeItem<Token> = TreeItem(Token(VAR_REFERENCE, token.start, token.start + 1, " "))
        result.addChild(varRef)
        result = varRef
        result.addChild(TreeItem(token))
        continue
      }
      if (type == CMakeVarReferenceLexer.VAR_REFERENCE_END) {
        result.addChild(TreeItem(token))
        val parent = result.getParent()
        // The root has no parent, so an end token with no open reference gets an error child one
        // character past it, and tree building stops there.
        if (parent == null) {
          // closing token without a matching opening one
          result.addChild(TreeItem<Token>(Token(TokenType.ERROR_ELEMENT, token.end, token.end + 1, " ")))
          break
        }
        result = parent
        continue
      }
      if (type == CMakeVarReferenceLexer.VAR_REFERENCE_NAME) {
        result.addChild(TreeItem(token))
        continue
      }
      if (type == CMakeTokenTypes.LITERAL) {
        result.addChild(TreeItem(token))
        continue
      }
      if (type == TokenType.BAD_CHARACTER) {
        result.addChild(TreeItem(token))
        continue
      }
      // Any other token type is kept in the tree but turned into an error token.
      result.addChild(TreeItem(token.errorToken()))
    }


    // References still open at the end of the tokens are left without an end child, and visit
    // reports them.
    return base
  }

  private fun doAnnotate(tree: TreeItem<Token>, element: CMakeLiteral, holder: AnnotationHolder) {
    if (tree.getData().type != COMPLEX_LITERAL) return
    visit(tree, element, holder)
  }

  private fun visit(node: TreeItem<Token>, element: CMakeLiteral, holder: AnnotationHolder) {
    val type = node.getData().type
    // Leaf tokens of the accepted kinds produce nothing. Only reference nodes, the root and other
    // tokens are handled.
    if (type != CMakeVarReferenceLexer.VAR_REFERENCE_START &&
        type != CMakeVarReferenceLexer.VAR_REFERENCE_END &&
        type != CMakeVarReferenceLexer.VAR_REFERENCE_NAME &&
        type != CMakeTokenTypes.LITERAL &&
        type != TokenType.BAD_CHARACTER
    ) {
      if (type == VAR_REFERENCE) {
        val children = node.children
        val start = element.textOffset
        if (children.isEmpty() || children[0].getData().type != CMakeVarReferenceLexer.VAR_REFERENCE_START) {
          val annotationStart = start + node.getData().start
          val annotationEnd = if (children.isEmpty()) node.getData().end else children.last().getData().end
          holder.createErrorAnnotation(TextRange(annotationStart, annotationEnd),
                                       CMakeBundle.message("cmake.var.reference.expected.start"))
        }
        // An unclosed reference is reported from its start to its last child's end. The expected
        // closer is "@" when the reference opened with "@", and "}" otherwise.
        if (children.isNotEmpty() && children.last().getData().type != CMakeVarReferenceLexer.VAR_REFERENCE_END) {
          val annotationStart = start + node.getData().start
          val annotationEnd = start + children.last().getData().end
          val typeStart = if (children[0].getData().type != CMakeVarReferenceLexer.VAR_REFERENCE_START) null else children[0].getData()
          holder.createErrorAnnotation(
            TextRange(annotationStart, annotationEnd), CMakeBundle.message(
              "cmake.var.reference.expected.end", if (typeStart != null && typeStart.text == "@") "@" else "}"
            )
          )
        }
        for (child in children) {
          visit(child, element, holder)
        }
      } else if (type == COMPLEX_LITERAL) {
        for (child in node.children) {
          visit(child, element, holder)
        }
      } else if (type == TokenType.ERROR_ELEMENT) {
        val start = element.textOffset
        // The error token added after an unmatched end token may start at the literal's length, so
        // its start is clamped to the last character and it gets a one-character range.
        val annotationStart = start + minOf(node.getData().start, element.text.length - 1)
        val annotationEnd = if (node.getData().end >= element.text.length) annotationStart + 1 else start + node.getData().end
        holder.createErrorAnnotation(TextRange(annotationStart, annotationEnd),
                                     CMakeBundle.message("cmake.var.reference.incorrect"))
      } else {
        val start = element.textOffset
        val annotationStart = start + node.getData().start
        // Tokens ending at or past the literal's end get a one-character range starting at their
        // own start instead.
        val annotationEnd = if (node.getData().end >= element.text.length) annotationStart + 1 else start + node.getData().end
        holder.createErrorAnnotation(TextRange(annotationStart, annotationEnd),
                                     CMakeBundle.message("cmake.var.reference.incorrect"))
      }
    }
  }

  companion object {
    /**
     * These element types label tree nodes built by this annotator and are not produced by the
     * lexer.
     */
    @JvmField
    val VAR_REFERENCE: CMakeElementType = CMakeElementType("variable reference")
    @JvmField
    val COMPLEX_LITERAL: CMakeElementType = CMakeElementType("complex literal")
  }
}
