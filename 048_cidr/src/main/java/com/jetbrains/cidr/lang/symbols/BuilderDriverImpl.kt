/*
 * Adapts a flyweight light tree into the node-walking extension API of BuilderDriver, which gives
 * each node its parent, children, offsets, type and text. Offsets from nodeStructure are relative
 * to the tree, and startOffset shifts them into absolute positions. Leaf text is cut from text
 * when it is present, and otherwise comes from a NamedNodeStructure. When a type check fails or a
 * required child is missing, an error is logged through OCLog and the caller continues.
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

open class BuilderDriverImpl<T : Any>(
	@JvmField protected val text: String?,
	@JvmField protected val structure: FlyweightCapableTreeStructure<T>,
	@JvmField protected val nodeStructure: NodeStructure<T>,
	@JvmField protected val startOffset: Int
) : BuilderDriver<T> {

	override val T.parent: T?
		get() = structure.getParent(this)

	/**
	 * Shifts the relative start into an absolute position; for example, a node at relative offset
	 * 5 with startOffset 100 gives 105.
	 */
	override fun T.offset(): Int = nodeStructure.getStartOffset(this) + startOffset

	override fun T.endOffset(): Int = nodeStructure.getEndOffset(this) + startOffset


	/**
	 * Each access calls getChildren again, so every iteration fetches the children anew and checks
	 * for cancellation on each element it returns.
	 */
	private val T.childrenIterator: Iterator<T>
		get() {
			val childrenRef = Ref.create<Array<T>>(null)
			val count = structure.getChildren(this, childrenRef)
			var idx = 0
			return object : Iterator<T> {
				/**
				 * A ref that getChildren left null makes the iterator empty, whatever count says.
				 */
				override fun hasNext(): Boolean = !childrenRef.isNull && idx < count
				override fun next(): T = childrenRef.get()[idx++].also {
					ProgressManager.checkCanceled()
				}
			}
		}

	/**
	 * Wrapping the getter in a lambda gives a fresh iterator each time, so the Iterable can be
	 * walked more than once.
	 */
	override val T.children: Iterable<T>
		get() = Iterable { childrenIterator }

	override val T.childrenSequence: Sequence<T>
		get() = Sequence { childrenIterator }

	override fun T.type(): IElementType = nodeStructure.getTokenType(this)

	/**
	 * With a null accumulator, every branch of nodeText returns a non-null string, so the !!
	 * holds.
	 */
	override fun T.nodeText(): String = nodeText(this, null, false)!!

	/**
	 * Appends the node text to [acc] if given; otherwise returns it.
	 * Whitespace and comments collapse to a single space.
	 */
	open fun nodeText(node: T, acc: StringBuilder?, withDirectives: Boolean): String? {
		val tt = node.type()
		if (OCTokenTypes.WHITE_SPACE_OR_COMMENT_BIT_SET_WITHOUT_EOL_ESCAPE.contains(tt)) {
			acc?.append(' ')
			return " "
		}
		if (tt is TokenWrapper) {
			return getLeafNodeText(node).also {
				acc?.append(it)
			}
		}
		val children = node.children.toList()
		return when (children.size) {
			0 -> getLeafNodeText(node).also {
				acc?.append(it)
			}

			// A single child is delegated straight down, so no intermediate builder is created.
			1 -> nodeText(children[0], acc, withDirectives)

			else -> {
				// With an accumulator, the children's text is appended to it and null is returned;
				// for children "a", a comment and "b", the result is "a b".
				val builder = acc ?: StringBuilder()
				children.forEach { nodeText(it, builder, withDirectives) }
				if (acc == null) builder.toString() else null
			}
		}
	}

	/**
	 * The substring uses relative offsets that are not shifted by startOffset. When text is null,
	 * nodeStructure must be a NamedNodeStructure, or the cast throws.
	 */
	private fun getLeafNodeText(node: T): String =
		text?.substring(nodeStructure.getStartOffset(node), nodeStructure.getEndOffset(node))
			?: (nodeStructure as NamedNodeStructure<T>).getNodeText(node)

	override fun T.assertType(tokenSet: TokenSet?, vararg expectedTokens: IElementType) {
		val type: IElementType = type()
		// The check passes if the type is in the optional set or among the listed tokens.
		if (tokenSet != null && tokenSet.contains(type) || expectedTokens.contains(type)) return
		error(type, tokenSet, *expectedTokens)
	}

	override fun T.getChildByType(type: IElementType, errorMessageIfNull: String): T? = getChildByType(type).logErrorIfNull(errorMessageIfNull)

	override fun T.getChildByType(tokenSet: TokenSet, errorMessageIfNull: String): T? = getChildByType(tokenSet).logErrorIfNull(errorMessageIfNull)

	private fun T?.logErrorIfNull(errorMessage: String): T? {
		if (this == null) OCLog.LOG.error(errorMessage)
		return this
	}

	override fun T.assertType(vararg expectedTokens: IElementType) {
		assertType(null, *expectedTokens)
	}

	override fun T.assertType(expectedToken: IElementType) {
		val type = type()
		if (type == expectedToken) return
		error(type, null, expectedToken)
	}

	/**
	 * Level 0 gives the node's own type and level 2 gives its grandparent's type; the result is
	 * null if the parent chain ends first.
	 */
	override fun T.getParentType(level: Int): IElementType? {
		var cur = this
		for (i in 0..<level) {
			cur = cur.parent ?: return null
		}
		return cur.type()
	}

	private fun error(type: IElementType, expectedTokenSet: TokenSet?, vararg expectedTokens: IElementType) {
		val message = if (expectedTokenSet != null) {
			// Merges the set and the loose tokens so that the message lists every accepted type.
			if (expectedTokens.isNotEmpty()) TokenSet.orSet(expectedTokenSet, TokenSet.create(*expectedTokens)).toString()
			else expectedTokenSet.toString()
		} else {
			expectedTokens.contentToString()
		}
		OCLog.LOG.error("actual type: $type, expected: $message")
	}
}
