/*
 * Base for symbol references from the data model to Objective-C code. Subclasses give the
 * resolution logic, and this class reports the data model as the external component the reference
 * comes from.
 */
package com.jetbrains.cidr.coredata.model.resolve;

import com.intellij.psi.PsiElement;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.ContextFreeSymbolReference;
import com.jetbrains.cidr.lang.psi.OCExternalReference;
import com.jetbrains.cidr.lang.symbols.OCSymbol;

public abstract class CDReference extends ContextFreeSymbolReference<OCSymbol> implements OCExternalReference<OCSymbol> {
    public CDReference(PsiElement element, boolean soft) {
        super(element, soft);
    }

    @Override
    public String getExternalComponentName() {
        // The display name comes from the AppCodeBundle message bundle, not from a literal, so it
        // can be localized.
        return AppCodeBundle.message("core.data.core.data");
    }
}
