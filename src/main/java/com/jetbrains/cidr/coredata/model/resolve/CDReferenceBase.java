/*
 * Base for the model's plain PSI references; every one is created as soft, so it is not reported
 * as an error when it does not resolve.
 */
package com.jetbrains.cidr.coredata.model.resolve;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceBase;

public abstract class CDReferenceBase extends PsiReferenceBase<PsiElement> {
    public CDReferenceBase(PsiElement element) {
        super(element, true);
    }
}
