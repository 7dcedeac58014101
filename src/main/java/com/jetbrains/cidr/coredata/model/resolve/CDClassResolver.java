/*
 * Converts the text of a model attribute into an Objective-C class symbol by name, and back to its
 * name. It also attaches one soft reference to the attribute's XML element that resolves the same
 * name to a class. Resolution goes through ContextFreeResolveUtil with only the name and the
 * project, so no other model state is shared between calls.
 */
package com.jetbrains.cidr.coredata.model.resolve;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.CustomReferenceConverter;
import com.intellij.util.xml.GenericDomValue;
import com.intellij.util.xml.ResolvingConverter;
import com.jetbrains.cidr.lang.ContextFreeResolveUtil;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CDClassResolver extends ResolvingConverter<OCClassSymbol> implements CustomReferenceConverter<String> {
    @NotNull
    @Override
    public Collection<? extends OCClassSymbol> getVariants(final ConvertContext context) {
        // No completion variants are offered, so the converter only maps between names and class
        // symbols.
        return Collections.emptyList();
    }

    @Override
    public @Nullable
    OCClassSymbol fromString(@Nullable @NonNls String s, ConvertContext context) {
        // Only the raw name and the project are passed, so the lookup does not depend on where in
        // the model file the attribute sits.
        return ContextFreeResolveUtil.resolveToClass(s, context.getProject());
    }

    @Override
    public @Nullable
    String toString(@Nullable OCClassSymbol t, ConvertContext context) {
        // A null symbol is written back as null rather than as an empty name.
        return t == null ? null : t.getName();
    }

    @Override
    public PsiReference @NotNull [] createReferences(final GenericDomValue<String> value, final PsiElement element, ConvertContext context) {
        return new PsiReference[] {
            new CDReference(element, true) {
                @Override
                protected boolean isReferenceToSymbol(OCSymbol symbol) {
                    // A symbol counts as this reference's target only if it is a class symbol and
                    // its name equals the referenced name exactly, so a non-class symbol with the
                    // same name is not matched.
                    return symbol instanceof OCClassSymbol && symbol.getName().equals(getSymbolName());
                }

                @Override
                public OCSymbol resolveToSymbol() {
                    // Resolves from the value's current string on each call, rather than reusing
                    // the symbol that fromString produced.
                    return ContextFreeResolveUtil.resolveToClass(value.getStringValue(), element.getProject());
                }
            }
        };
    }
}
