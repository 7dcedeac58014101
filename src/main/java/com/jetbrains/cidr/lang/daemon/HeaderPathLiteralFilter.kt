/*
 * Accepts only PSI elements typed as the header-path literal token; OCIncludeCPPAnnotator uses it
 * to locate an include directive's path.
 */
package com.jetbrains.cidr.lang.daemon

import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiElementFilter
import com.jetbrains.cidr.lang.parser.OCTokenTypes
import com.jetbrains.cidr.lang.util.OCElementUtil

internal object HeaderPathLiteralFilter : PsiElementFilter {
  override fun isAccepted(element: PsiElement) = OCElementUtil.getElementType(element) == OCTokenTypes.HEADER_PATH_LITERAL
}
