// Stand-in for the host platform's InlayInfo: the text of an inlay hint and the offset it is shown at.
package com.intellij.codeInsight.hints

data class InlayInfo(val text: String, val offset: Int, val isShowOnlyIfExistedBefore: Boolean = false)
