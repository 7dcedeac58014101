package com.jetbrains.cidr.strings

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.PsiElementBase
import com.intellij.psi.xml.XmlTag
import com.jetbrains.cidr.lang.psi.OCLocalizedString

/**
 * One entry of a stringsdict file: the key tag and the tag after it, which holds the value (null
 * when the key is the last child of the dict).
 */
class OCLocalizedStringFromDictFile(val keyTag: XmlTag, val valueTag: XmlTag?) : PsiElementBase(), OCLocalizedString {
  override fun getName(): String? = key

  override fun getKey(): String? = keyTag.nodeText?.value

  override fun getValue(): String? = valueTag?.nodeText?.value

  override fun getParent(): PsiElement? = keyTag.parent

  override fun getContainingFile(): PsiFile? = keyTag.containingFile

  override fun getText(): String? = keyTag.text

  override fun getTextOffset(): Int = keyTag.textOffset

  override fun isValid(): Boolean = keyTag.isValid && valueTag?.isValid != false
}
