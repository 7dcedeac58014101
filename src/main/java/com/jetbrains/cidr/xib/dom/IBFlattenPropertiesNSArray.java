package com.jetbrains.cidr.xib.dom;

import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlText;

import java.util.ArrayList;
import java.util.List;

/**
 * An array of flattened-property strings, read by position.
 */
public abstract class IBFlattenPropertiesNSArray extends IBObject {

  public List<PsiElement> getStrings() {

    XmlTag xmlTag = getXmlTag();

    List<PsiElement> values = new ArrayList<PsiElement>();

    // Non-string children add null so indexes stay aligned with a parallel array; an empty string
    // tag adds null as well.
    for (XmlTag child : xmlTag.getSubTags()) {
      if (child.getName().equals("string")) {
        XmlText[] textElements = child.getValue().getTextElements();
        if (textElements.length > 0) {
          values.add(textElements[0]);
        }
        else {
          values.add(null);
        }
      }
      else {
        values.add(null);
      }
    }

    return values;
  }

}
