/*
 * Links a relationship's inverse-property name to a property of the Objective-C class behind the
 * relationship's inverse entity. Resolving follows a chain: relationship, inverse entity name,
 * entity in the model, that entity's class, then the property by name in that class. The string
 * itself is stored unchanged and no completion variants are offered.
 */
package com.jetbrains.cidr.coredata.model.resolve;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.CustomReferenceConverter;
import com.intellij.util.xml.GenericDomValue;
import com.intellij.util.xml.ResolvingConverter;
import com.jetbrains.cidr.coredata.model.dom.CDEntity;
import com.jetbrains.cidr.coredata.model.dom.CDRelationship;
import com.jetbrains.cidr.lang.ContextFreeResolveUtil;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CDInversePropertyResolver extends ResolvingConverter<String> implements CustomReferenceConverter<String> {
    @NotNull
    @Override
    public Collection<String> getVariants(ConvertContext context) {
        return Collections.emptyList();
    }

    @Override
    public @Nullable
    String fromString(@Nullable @NonNls String s, ConvertContext context) {
        return s;
    }

    @Override
    public @Nullable
    String toString(@Nullable String t, ConvertContext context) {
        return t;
    }

    @Override
    public PsiReference @NotNull [] createReferences(final GenericDomValue<String> value, final PsiElement element, final ConvertContext context) {
        return new PsiReference[]{
                new CDReference(element, true) {
                    @Override
                    public OCSymbol resolveToSymbol() {
                        // Assumes the attribute sits directly under a CDRelationship element; any
                        // other parent makes this cast throw.
                        final CDRelationship relationship = (CDRelationship)context.getInvocationElement().getParent();
                        final String inverseName = relationship.getInverseEntity().getValue();
                        // Each step below stops with null as soon as a link is missing, so an
                        // incomplete model gives an unresolved soft reference rather than an
                        // error.
                        if (inverseName == null) return null;
                        final CDEntity inverse = relationship.getModel().getEntity(inverseName);
                        if (inverse == null) return null;

                        // For example, with inverse entity Department and value employees, the
                        // lookup runs on the class set for the Department entity, and the result
                        // is its employees property if that property exists.
                        final OCClassSymbol aClass = inverse.getOCClass().getValue();
                        if (aClass == null) return null;
                        // The property is looked up in the inverse entity's class, not in the
                        // class of the entity that owns this relationship.
                        return ContextFreeResolveUtil.resolveToProperty(value.getValue(), aClass, element.getProject());
                    }
                }
        };
    }
}
