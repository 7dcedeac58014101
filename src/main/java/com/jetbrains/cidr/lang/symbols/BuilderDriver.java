/*
 * Reads a flyweight syntax tree whose node type is the generic T, for subclasses that turn it into
 * symbols. Every child query goes through getChildren, which asks the tree structure for a node's
 * children and then walks that array lazily, checking for cancellation at each step. The type
 * filters, first and last child lookups and nodeText all build on that walk. Node positions are
 * shifted by a fixed start offset when reported. Token text is taken either from the source string
 * or from a NamedNodeStructure when no source string is given.
 */
package com.jetbrains.cidr.lang.symbols;

import com.intellij.lang.NodeStructure;
import com.intellij.lang.TokenWrapper;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.diff.FlyweightCapableTreeStructure;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An abstraction driving interpretation of a raw AST tree as a set of symbol hierarchies. */
public abstract class BuilderDriver<T>
{

    /**
     * When non-null, token text is cut from this string using the node's own start and end
     * offsets, without adding myStartOffset. When null, nodeStructure must be a
     * NamedNodeStructure, or nodeText fails its cast.
     */
    @Nullable
    protected final String text;
    @NotNull
    protected final FlyweightCapableTreeStructure<T> structure;
    @NotNull
    protected final NodeStructure<T> nodeStructure;
    /**
     * Added to every start and end offset the node structure reports, so positions come out
     * shifted.
     */
    protected final int myStartOffset;

    protected BuilderDriver(@Nullable String text, @NotNull FlyweightCapableTreeStructure<T> structure, @NotNull NodeStructure<T> nodeStructure, int startOffset)
    {
        this.text = text;
        this.structure = structure;
        this.nodeStructure = nodeStructure;
        myStartOffset = startOffset;
    }

    /**
     * A node at start offset 5 in a driver built with startOffset 100 yields 105.
     */
    protected int offset(@NotNull T node)
    {
        return nodeStructure.getStartOffset(node) + myStartOffset;
    }

    @NotNull
    protected TextRange getTextRange(@NotNull T node)
    {
        return TextRange.create(nodeStructure.getStartOffset(node) + myStartOffset, nodeStructure.getEndOffset(node) + myStartOffset);
    }

    /**
     * Matches by reference equality of element types and returns the first match in child order,
     * or null when none matches.
     */
    @Nullable
    protected T getChildByType(@NotNull T parent, @NotNull IElementType type)
    {
        for (T child : getChildren(parent))
        {
            if (type(child) == type)
                return child;
        }
        return null;
    }

    @Nullable
    protected T getChildByType(@NotNull T parent, @NotNull TokenSet tokenSet)
    {
        for (T child : getChildren(parent))
        {
            if (tokenSet.contains(type(child)))
                return child;
        }
        return null;
    }

    /**
     * Keeps child order and returns an empty list, never null, when nothing matches.
     */
    @NotNull
    protected List<T> getChildrenByType(@NotNull T parent, @NotNull IElementType elementType)
    {
        final List<T> result = new ArrayList<>();
        for (T child : getChildren(parent))
        {
            if (type(child) == elementType)
                result.add(child);
        }
        return result;
    }

    @NotNull
    protected List<T> getChildrenByType(@NotNull T parent, @NotNull TokenSet tokenSet)
    {
        final List<T> result = new ArrayList<>();
        for (T child : getChildren(parent))
        {
            if (tokenSet.contains(type(child)))
                result.add(child);
        }
        return result;
    }

    /**
     * Each call fetches the children array once, and every iterator made from the returned
     * Iterable reads that same array. So iterating twice does not query the structure again.
     */
    @NotNull
    protected Iterable<T> getChildren(@NotNull T node)
    {
        final Ref<T[]> childrenRef = Ref.create(null);
        final int count = structure.getChildren(node, childrenRef);
        return new Iterable<T>()
        {
            @NotNull
            public Iterator<T> iterator()
            {
                return new Iterator<T>()
                {
                    int idx = 0;

                    public boolean hasNext()
                    {
                        // If the structure left the ref unset, iteration yields nothing even when
                        // count is positive.
                        return !childrenRef.isNull() && idx < count;
                    }

                    public T next()
                    {
                        // Lets a cancelled progress indicator stop long walks over large trees
                        // between elements.
                        ProgressManager.checkCanceled();
                        return childrenRef.get()[idx++];
                    }

                    public void remove()
                    {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    @NotNull
    protected IElementType type(@NotNull T child)
    {
        return nodeStructure.getTokenType(child);
    }

    @NotNull
    @NlsSafe
    protected String nodeText(@NotNull T node)
    {
        // With no accumulator every branch returns its text rather than null, which this assertion
        // relies on.
        final String text = nodeText(node, null, false);
        assert text != null;
        return text;
    }

    /**
     * Whitespace and comment tokens collapse to one space, and other tokens give their exact text.
     * A composite with several children appends each child into acc and returns null if acc was
     * passed in, or the built string if it was not. For children int, whitespace, x the result is
     * "int x".
     */
    @Nullable
    @NlsSafe
    protected String nodeText(@NotNull T node, @Nullable StringBuilder acc, boolean withDirectives)
    {
        final IElementType elem = type(node);
        if (OCTokenTypes.WHITE_SPACE_OR_COMMENT_BIT_SET_WITHOUT_EOL_ESCAPE.contains(elem))
        {
            if (acc != null)
                acc.append(' ');
            return " ";
        }
        if (elem instanceof TokenWrapper)
        {
            final String tokenText;
            if (text != null)
                tokenText = text.substring(nodeStructure.getStartOffset(node), nodeStructure.getEndOffset(node));
            else
                tokenText = ((NamedNodeStructure<T>)nodeStructure).getNodeText(node);
            if (acc != null)
                acc.append(tokenText);
            return tokenText;
        }
        final List<T> children = ContainerUtil.collect(getChildren(node).iterator());
        // A single child is handled as if it were this node, so the caller's acc and return
        // contract pass through unchanged.
        if (children.size() == 1) return nodeText(children.get(0), acc, withDirectives);

        if (children.size() > 1)
        {
            final boolean needReturnString;
            // Remembers whether the caller gave an accumulator, since only then may the result be
            // returned as null.
            if (needReturnString = acc == null)
                acc = new StringBuilder();
            for (T child : children)
            {
                nodeText(child, acc, withDirectives);
            }
            return needReturnString ? acc.toString() : null;
        }
        else
        {
            // A composite with no children falls back to slicing its own range, the same way as a
            // token.
            final String text =
                    this.text != null ? this.text.substring(nodeStructure.getStartOffset(node), nodeStructure.getEndOffset(node)) :
                            ((NamedNodeStructure<T>)nodeStructure).getNodeText(node);
            if (acc != null)
                acc.append(text);
            return text;
        }
    }

    /**
     * The token set is checked first, then each expected type by equals. A mismatch is reported
     * through the log with the actual type rather than by returning a value.
     */
    protected void assertType(@NotNull T node, @Nullable TokenSet tokenSet, IElementType @NotNull ... expectedTokens)
    {
        final IElementType type = type(node);
        if (tokenSet != null && tokenSet.contains(type)) return;
        for (IElementType expectedType : expectedTokens)
        {
            if (expectedType.equals(type)) return;
        }
        error(type, tokenSet, expectedTokens);
    }

    protected void assertType(@NotNull T node, IElementType @NotNull ... expectedTokens)
    {
        assertType(node, null, expectedTokens);
    }

    /**
     * Compares by reference, unlike the varargs overload, which uses equals.
     */
    protected void assertType(@NotNull T node, @NotNull IElementType expectedToken)
    {
        final IElementType type = type(node);
        if (type != expectedToken)
            error(type, null, expectedToken);
    }

    /**
     * Merges the set and the extra types into one set for the message when both are given.
     * Otherwise it prints whichever one is present.
     */
    private static void error(@NotNull IElementType type, @Nullable TokenSet expectedTokenSet, IElementType @NotNull ... expectedTokens)
    {
        final String message;
        if (expectedTokenSet != null)
        {
            if (expectedTokens.length > 0)
                message = TokenSet.orSet(expectedTokenSet, TokenSet.create(expectedTokens)).toString();
            else
                message = expectedTokenSet.toString();
        }
        else
            message = Arrays.toString(expectedTokens);
        OCLog.LOG.error("actual type: " + type + ", expected: " + message);
    }

    /**
     * Level 0 gives the node's own type, and level 1 gives its parent's type. The result is null
     * if the walk runs past the root or the node is null.
     */
    @Nullable
    protected IElementType getParentType(@Nullable T node, int level)
    {
        while (level > 0 && node != null)
        {
            node = structure.getParent(node);
            level--;
        }
        return node != null ? type(node) : null;
    }

    @Nullable
    protected T getFirstChild(@NotNull T parent)
    {
        final Iterable<T> children = getChildren(parent);
        final Iterator<T> iterator = children.iterator();
        return iterator.hasNext() ? iterator.next() : null;
    }

    /**
     * Walks every child to reach the last one, so the cost grows with the number of children.
     */
    @Nullable
    protected T getLastChild(@NotNull T parent)
    {
        final Iterable<T> children = getChildren(parent);
        final Iterator<T> iterator = children.iterator();
        T last = null;
        while (iterator.hasNext())
            last = iterator.next();
        return last;
    }

}
