/*
 * Reads a flyweight syntax tree through the BuilderDriver extension API, giving the parent,
 * children, type, offsets and text of nodes of type T. Offsets from nodeStructure are relative and
 * get startOffset added. Text is sliced from text by relative offsets, or, when text is null, read
 * from nodeStructure as a NamedNodeStructure. Type checks and required-child lookups log
 * mismatches through OCLog.LOG.error and hand the result back to the caller.
 */
package com.jetbrains.cidr.lang.symbols

import com.intellij.lang.NodeStructure
import com.intellij.lang.TokenWrapper
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.Ref
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet
import com.intellij.util.diff.FlyweightCapableTreeStructure
import com.jetbrains.cidr.lang.OCLog
import com.jetbrains.cidr.lang.parser.OCTokenTypes
import kotlin.jvm.JvmField

internal open class BuilderDriverImpl<T>(
  @JvmField protected val text: String?,
  @JvmField protected val structure: FlyweightCapableTreeStructure<T>,
  @JvmField protected val nodeStructure: NodeStructure<T>,
  @JvmField protected val startOffset: Int,
) : BuilderDriver<T> {
  override val T.parent: T?
    get() {
      return structure.getParent(this)
    }

  /**
   * Returns an absolute offset, e.g. a relative offset of 5 with startOffset 100 gives 105.
   */
  override fun T.offset(): Int {
    return nodeStructure.getStartOffset(this) + startOffset
  }

  override fun T.endOffset(): Int {
    return nodeStructure.getEndOffset(this) + startOffset
  }

  /**
   * Each iterator() call queries structure for the children again, so the Iterable can be walked
   * more than once.
   */
  override val T.children: Iterable<T>
    get() {
      val node = this
      return object : Iterable<T> {
        override fun iterator(): Iterator<T> {
          return getChildrenIterator(node)
        }
      }
    }

  override val T.childrenSequence: Sequence<T>
    get() {
      val node = this
      return object : Sequence<T> {
        override fun iterator(): Iterator<T> {
          return getChildrenIterator(node)
        }
      }
    }

  override fun T.type(): IElementType {
    return nodeStructure.getTokenType(this)
  }

  /**
   * With a null accumulator, every case of nodeText returns the text itself, including the
   * multi-child case, which builds a fresh StringBuilder.
   */
  override fun T.nodeText(): String {
    return nodeText(this, null, false)!!
  }

  /**
   * Builds node text recursively. When acc is given, text is appended to it and the multi-child
   * case returns null; otherwise the text is returned. withDirectives is passed down unchanged and
   * not read here.
   */
  fun nodeText(node: T, acc: StringBuilder?, withDirectives: Boolean): String? {
    val tt = node.type()
    // Any whitespace or comment token in this set becomes a single space.
    if (OCTokenTypes.WHITE_SPACE_OR_COMMENT_BIT_SET_WITHOUT_EOL_ESCAPE.contains(tt)) {
      acc?.append(' ')
      return " "
    }

    if (tt is TokenWrapper) {
      // A wrapped token is read as a leaf; its text is appended to acc and returned.
      return getLeafNodeText(node).also { acc?.append(it) }
    }

    // Children are listed once so that their count chooses the case.
    val children = node.children
      .toList()
    when (children.size) {
      0 -> {
        val it: String = getLeafNodeText(node)
        acc?.append(it)
        return it
      }
      1 -> {
        // A single child is delegated with the same acc, so no extra separator is added.
        return nodeText(children[0], acc, withDirectives)
      }
      else -> {
        // All children append into one builder; when acc is present, the result lives in acc and
        // null is returned.
        val builder = acc ?: StringBuilder()
        for (child in children) {
          nodeText(child, builder, withDirectives)
        }
        return if (acc == null) builder.toString() else null
      }
    }
  }

  private fun getLeafNodeText(node: T): String {
    // These offsets are relative to text, so startOffset is not added here.
    val fromText = this.text?.substring(this.nodeStructure.getStartOffset(node), this.nodeStructure.getEndOffset(node))
    // When text is null, nodeStructure must be a NamedNodeStructure for this cast to succeed.
    return fromText ?: (this.nodeStructure as NamedNodeStructure<T>).getNodeText(node)
  }

  override fun T.assertType(tokenSet: TokenSet?, vararg expectedTokens: IElementType) {
    val type = type()
    // Passes when the type is in tokenSet or among expectedTokens; a null tokenSet leaves only
    // expectedTokens.
    if ((tokenSet == null || !tokenSet.contains(type)) && !expectedTokens.contains(type)) {
      error(type, tokenSet, *expectedTokens)
    }
  }

  override fun T.assertType(vararg expectedTokens: IElementType) {
    this.assertType(null, *expectedTokens)
  }

  /**
   * Walks up level parents. Level 0 gives this node's own type, and null is returned if the root
   * is reached before level steps.
   */
  override fun T.getParentType(level: Int): IElementType? {
    var n = this
    for (i in 0 until level) {
      n = n.parent ?: return null
    }
    return n.type()
  }

  override fun T.assertType(expectedToken: IElementType) {
    val type = type()
    if (type != expectedToken) {
      error(type, null, expectedToken)
    }
  }

  override fun T.getChildByType(type: IElementType, errorMessageIfNull: String): T? {
    return getChildByType(type)
      .logErrorIfNull(errorMessageIfNull)
  }

  override fun T.getChildByType(tokenSet: TokenSet, errorMessageIfNull: String): T? {
    return getChildByType(tokenSet)
      .logErrorIfNull(errorMessageIfNull)
  }

  /**
   * A missing child is logged as an error, but null is still returned to the caller.
   */
  private fun T?.logErrorIfNull(errorMessage: String): T? {
    if (this == null) {
      OCLog.LOG.error(errorMessage)
    }
    return this
  }

  private fun error(type: IElementType?, expectedTokenSet: TokenSet?, vararg expectedTokens: IElementType) {
    // The expected part is the set alone, the union of the set and the tokens, or the token
    // array's string form when there is no set.
    OCLog.LOG.error("actual type: " + type + ", expected: " + (if (expectedTokenSet != null) (if (expectedTokens.isEmpty()) expectedTokenSet else TokenSet.orSet(*arrayOf(expectedTokenSet, TokenSet.create(*expectedTokens)))) else expectedTokens.contentToString()))
  }

  private fun getChildrenIterator(node: T): Iterator<T> {
    // getChildren fills childrenRef and returns the count, and iteration is bounded by that count,
    // not by the array length.
    val childrenRef = Ref.create<Array<T>>(null)
    val count = structure.getChildren(node, childrenRef)
    return object : Iterator<T> {
      private var idx = 0

      override fun hasNext(): Boolean {
        // A null array yields no children, whatever count says.
        return !childrenRef.isNull && this.idx < count
      }

      override fun next(): T {
        return childrenRef.get()[this.idx++].also {
          // Each step checks for cancellation, so walking a large tree stops once the progress is
          // cancelled.
          ProgressManager.checkCanceled()
        }
      }
    }
  }
}
