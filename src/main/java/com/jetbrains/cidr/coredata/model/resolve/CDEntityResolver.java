/*
 * Keeps an entity-name attribute as a plain string and attaches a CDEntityReference to it, so the
 * entity lookup happens when the reference is resolved, not when the value is converted. No
 * completion variants are offered.
 */
package com.jetbrains.cidr.coredata.model.resolve;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.CustomReferenceConverter;
import com.intellij.util.xml.GenericDomValue;
import com.intellij.util.xml.ResolvingConverter;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CDEntityResolver extends ResolvingConverter<String> implements CustomReferenceConverter<String> {
    @NotNull
    @Override
    public Collection<String> getVariants(final ConvertContext context) {
        return Collections.emptyList();
    }

    @Override
    public String fromString(@Nullable @NonNls String s, ConvertContext context) {
        // The conversion is the identity in both directions, with null passed through unchanged.
        return s;
    }

    @Override
    public String toString(@Nullable String t, ConvertContext context) {
        return t;
    }

    @Override
    public PsiReference @NotNull [] createReferences(GenericDomValue<String> value, PsiElement element, ConvertContext context) {
        // The value is read once here and stored in the reference, and the context goes along so
        // resolve can reach the owning model through the invocation element.
        return new PsiReference[]{new CDEntityReference(value.getValue(), element, context)};
    }
}
