/*
 * Tag names shared by the stringsdict code, and an accessor for a tag's first XML text child.
 */
package com.jetbrains.cidr.strings

import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlTag
import com.intellij.psi.xml.XmlText

const val DICT = "dict"
const val STRING = "string"
const val KEY = "key"

val XmlTag.nodeText: XmlText?
    get() = PsiTreeUtil.getChildOfType(this, XmlText::class.java)
