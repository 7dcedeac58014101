/*
 * Supplies text from Doxygen comment data tokens to the Grazie checker, always in the
 * documentation domain.
 */
package com.jetbrains.cidr.doxygen.grazie

import com.intellij.grazie.text.TextContent
import com.intellij.grazie.text.TextContent.TextDomain
import com.intellij.grazie.text.TextExtractor
import com.intellij.psi.PsiElement
import com.intellij.psi.util.elementType
import com.jetbrains.cidr.doxygen.psi.DxTypes

class DxTextExtractor : TextExtractor() {
    /**
     * The allowed domains are ignored, so DOC_COMMENT_DATA elements give content even when
     * documentation is not requested; every other element gives null.
     */
    override fun buildTextContent(element: PsiElement, allowedDomains: MutableSet<TextDomain>): TextContent? =
        if (element.elementType == DxTypes.DOC_COMMENT_DATA)
            TextContent.builder().build(element, TextDomain.DOCUMENTATION)
        else
            null
}
