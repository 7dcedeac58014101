package com.jetbrains.cidr.lang

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.TokenType
import com.intellij.psi.impl.source.tree.CompositeElement
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.impl.source.tree.TreeElement
import com.intellij.psi.tree.IElementType
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

/**
 * Syntax trees a test makes by hand, in place of what a language engine's parser would hand over (the C-family lexer
 * and the module map parser are stand-ins that build none). A leaf is its own PSI element; a composite node's PSI
 * element is a proxy of the interfaces given; both find parent, children, siblings, text range, file and project
 * through the tree.
 */
open class MadeUpLeaf(type: IElementType, text: String) : LeafPsiElement(type, text) {
  override fun getPsi(): PsiElement = this
  override fun getNode() = this
  override fun getProject(): Project = containingFile.project
  override fun getContainingFile(): PsiFile = rootOf(this).psi as PsiFile
  override fun getParent(): PsiElement? = treeParent?.psi
  override fun getChildren(): Array<PsiElement> = PsiElement.EMPTY_ARRAY
  override fun getFirstChild(): PsiElement? = null
  override fun getLastChild(): PsiElement? = null
  override fun getNextSibling(): PsiElement? = treeNext?.psi
  override fun getPrevSibling(): PsiElement? = treePrev?.psi
  override fun getTextOffset() = startOffset
  override fun isValid() = true
  override fun toString() = "$elementType($text)"
}

class MadeUpNode(type: IElementType, private val project: Project?, kinds: List<Class<*>>) : CompositeElement(type) {
  private val element = Proxy.newProxyInstance(javaClass.classLoader, (kinds + PsiElement::class.java).toTypedArray(), handler()) as PsiElement

  override fun getPsi(): PsiElement = element
  override fun getTextRange(): TextRange = TextRange.from(startOffset, textLength)

  private fun handler() = InvocationHandler { proxy, m, args ->
    when (m.name) {
      "getNode" -> this
      "getText" -> text
      "getTextRange" -> textRange
      "getTextOffset" -> startOffset
      "getTextLength" -> textLength
      "getParent" -> treeParent?.psi
      "getChildren" -> childNodes.map { it.psi }.toTypedArray<PsiElement>()
      "getFirstChild" -> firstChildNode?.psi
      "getLastChild" -> lastChildNode?.psi
      "getNextSibling" -> treeNext?.psi
      "getPrevSibling" -> treePrev?.psi
      "getContainingFile" -> rootOf(this).psi
      "getProject" -> project ?: (rootOf(this) as MadeUpNode).project
      "isValid" -> true
      "toString" -> "$elementType"
      "hashCode" -> System.identityHashCode(proxy)
      "equals" -> proxy === args!![0]
      else -> when {
        m.isDefault -> InvocationHandler.invokeDefault(proxy, m, *(args ?: emptyArray()))
        m.returnType == Boolean::class.javaPrimitiveType -> false
        m.returnType == Int::class.javaPrimitiveType -> 0
        m.returnType == Long::class.javaPrimitiveType -> 0L
        else -> null
      }
    }
  }
}

private fun rootOf(node: TreeElement): TreeElement = node.treeParent?.let { rootOf(it) } ?: node

fun madeUpLeaf(type: IElementType, text: String) = MadeUpLeaf(type, text)

fun madeUpComment(type: IElementType, text: String): MadeUpLeaf = object : MadeUpLeaf(type, text), PsiComment {}

fun madeUpSpace(text: String): MadeUpLeaf = object : MadeUpLeaf(TokenType.WHITE_SPACE, text), PsiWhiteSpace {}

/** A composite node whose PSI element is of the given kinds; a root node given a project stands for the file. */
fun madeUpNode(type: IElementType, vararg kinds: Class<*>, project: Project? = null, children: List<TreeElement>): MadeUpNode =
  MadeUpNode(type, project, kinds.toList()).apply { children.forEach { addChild(it, null) } }
