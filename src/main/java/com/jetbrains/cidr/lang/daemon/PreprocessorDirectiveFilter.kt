/*
 * Accepts PSI elements whose element type is any preprocessor-directive type;
 * OCIncludeCPPAnnotator uses it to find the keyword inside an include.
 */
package com.jetbrains.cidr.lang.daemon

import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiElementFilter
import com.jetbrains.cidr.lang.parser.OCPreprocessorDirectiveElementType
import com.jetbrains.cidr.lang.util.OCElementUtil

internal object PreprocessorDirectiveFilter : PsiElementFilter {
  override fun isAccepted(element: PsiElement) = OCElementUtil.getElementType(element) is OCPreprocessorDirectiveElementType
}
