/*
 * Provides clangd-backed parameter info over CppDummyNode PSI, enabled only for files routed to
 * clangd. findElement accepts the caret only inside a call that is still open at the caret. Actual
 * parameters are never enumerated, and the dummy node itself is returned as the argument list
 * owner.
 */
package com.jetbrains.cidr.radler.clangd

import com.intellij.lang.parameterInfo.ParameterInfoContext
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IElementType
import com.intellij.refactoring.suggested.startOffset
import com.jetbrains.cidr.lang.daemon.clang.clangd.parameterinfo.ClangParameterInfoProviderBase
import com.jetbrains.rider.cpp.fileType.lexer.CppTokenTypes
import com.jetbrains.rider.cpp.fileType.psi.CppDummyNode
import kotlin.jvm.internal.Ref
import kotlin.jvm.optionals.getOrNull

class RadClangdParameterInfoProvider :
    ClangParameterInfoProviderBase<PsiElement?, PsiElement?>() {
    override fun isEnabled(context: ParameterInfoContext): Boolean {
        return super.isEnabled(context) && context.file.shouldSupportViaClangd()
    }

    override fun findElement(offset: Int, file: PsiFile): PsiElement? {
        // Whitespace is skipped to find the token at the caret; if there is none, no parameter
        // info is shown.
        val element = findNonWhitespaceAtOffset(offset, file) ?: return null
        // Only tokens whose direct parent is a CppDummyNode are considered.
        if (element.parent !is CppDummyNode) {
            return null
        }
        // The nearest left sibling matching CallStartPredicate marks where the call begins;
        // without one, the caret is not in a call.
        val callStart = element.leftSiblings()
            .filter(CallStartPredicate::invoke)
            .findFirst()
            .getOrNull() ?: return null
        // This counter is shared with AfterCallPredicate across the whole right-sibling walk from
        // the call start.
        val balance = Ref.IntRef()
        val afterCall = callStart.rightSiblings()
            .dropWhile(AfterCallPredicate(balance)::invoke)
            .findFirst()
            .getOrNull()
        // If the first sibling past the call's extent starts before the caret, the caret lies
        // after the call, so no element is returned.
        if (afterCall != null && afterCall.startOffset < offset) {
            return null
        }
        return element.parent
    }

    /**
     * No argument elements are reported; the result is always an empty array.
     */
    override fun getActualParameters(o: PsiElement): Array<PsiElement> {
        return PsiElement.EMPTY_ARRAY
    }

    override fun getActualParameterDelimiterType(): IElementType {
        return CppTokenTypes.COMMA
    }

    override fun getActualParametersRBraceType(): IElementType {
        return CppTokenTypes.RBRACE
    }

    override fun getArgumentListAllowedParentClasses(): Set<Class<*>> {
        return setOf(CppDummyNode::class.java)
    }

    override fun getArgumentListClass(): Class<PsiElement> {
        return PsiElement::class.java
    }
}
