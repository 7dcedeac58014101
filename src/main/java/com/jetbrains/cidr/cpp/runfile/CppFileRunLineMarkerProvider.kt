/*
 * Offers a run gutter marker only when the base provider's plain getInfo returns null, retrying
 * with the true flag. It returns null whenever the plain call already yields info.
 */
package com.jetbrains.cidr.cpp.runfile

import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.psi.PsiElement
import com.jetbrains.cidr.execution.CidrTargetRunLineMarkerProvider

class CppFileRunLineMarkerProvider : CidrTargetRunLineMarkerProvider() {
  override fun getInfo(element: PsiElement): RunLineMarkerContributor.Info? {
    val superInfo = super.getInfo(element)
    if (superInfo == null) {
      return super.getInfo(element, true)
    }
    return null
  }
}
