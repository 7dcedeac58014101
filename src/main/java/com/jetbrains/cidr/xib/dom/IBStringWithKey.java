/*
 * Gives a keyed string the PSI element of its first text run, or null for an empty tag, so that
 * IBRecordsGroup can pair the string's key with this value element.
 */
package com.jetbrains.cidr.xib.dom;

import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTagValue;
import com.intellij.psi.xml.XmlText;

import org.jetbrains.annotations.Nullable;

public abstract class IBStringWithKey extends IBString {

  @Nullable
  public PsiElement getValueElement() {
    XmlTag xmlTag = getXmlTag();
    XmlTagValue value = xmlTag.getValue();
    XmlText[] textElements = value.getTextElements();
    if (textElements.length > 0) {
      return textElements[0];
    }
    return null;
  }
}
