package com.jetbrains.cidr.coredata.model.resolve;

import com.intellij.psi.PsiElement;
import com.intellij.util.xml.ConvertContext;

/**
 * Soft reference on the element, through CDReferenceBase.
 */
public class CDPropertyReference extends CDReferenceBase {
    public CDPropertyReference(String value, PsiElement element, ConvertContext context) {
        super(element);
    }

    @Override
    public PsiElement resolve() {
        return null;
    }
}
