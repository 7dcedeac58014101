/*
 * Intention that converts an element through the base class's if-to-ternary converter, supplying a
 * precomputed simplified expression as the replacement.
 */
package com.jetbrains.cidr.lang.inspections

import com.intellij.codeInsight.intention.FileModifier
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.cidr.lang.OCInspectionsBundle
import com.jetbrains.cidr.lang.intentions.OCConvertIfToTernaryIntentionAction
import com.jetbrains.cidr.lang.psi.OCExpression

class IfToTernary(private val mySubject: String,
                  private val myElement: PsiElement,
                  private val mySimplified: PsiElement) : OCConvertIfToTernaryIntentionAction() {
    override fun getText(): String = OCInspectionsBundle.message("intention.name.simplify", mySubject)

    /**
     * The fake element is ignored, and the converter always targets the stored element.
     */
    override fun createConverter(fakeElement: PsiElement) = Converter(this, myElement)
    /**
     * The cast throws unless the simplified element is an OCExpression.
     */
    override fun getNewExpression(converter: Converter): OCExpression = mySimplified as OCExpression

    /**
     * Preview runs on a copy of the file, so the element is looked up again in that copy. If it is
     * not found, there is no preview. The simplified expression is reused as is.
     */
    override fun getFileModifierForPreview(target: PsiFile): FileModifier? {
        val elementInCopy = PsiTreeUtil.findSameElementInCopy(myElement, target) ?: return null
        return IfToTernary(mySubject, elementInCopy, mySimplified)
    }
}
