/*
 * Links a property-name attribute to a property of the Objective-C class set for the entity that
 * encloses the attribute. The string is stored as is, with no completion variants. A soft
 * reference finds the enclosing entity through the convert context when it resolves, then looks
 * the name up in that entity's class.
 */
package com.jetbrains.cidr.coredata.model.resolve;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.CustomReferenceConverter;
import com.intellij.util.xml.GenericDomValue;
import com.intellij.util.xml.ResolvingConverter;
import com.jetbrains.cidr.coredata.model.dom.CDEntity;
import com.jetbrains.cidr.lang.ContextFreeResolveUtil;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CDPropertyResolver extends ResolvingConverter<String> implements CustomReferenceConverter<String> {
    @NotNull
    @Override
    public Collection<String> getVariants(ConvertContext context) {
        return Collections.emptyList();
    }

    @Override
    public String fromString(@Nullable @NonNls String s, ConvertContext context) {
        // Identity conversion: the name is kept as written, and null stays null.
        return s;
    }

    @Override
    public String toString(@Nullable String t, ConvertContext context) {
        return t;
    }

    @Override
    public PsiReference @NotNull [] createReferences(final GenericDomValue<String> value, final PsiElement element, final ConvertContext context) {
        return new PsiReference[]{
            new CDReference(element, true) {
                @Override
                public OCSymbol resolveToSymbol() {
                    // The entity is looked up again on each resolve through the context captured
                    // when the reference was created.
                    final CDEntity parent = CDPropertyResolver.getEntity(context);
                    final OCClassSymbol aClass = parent.getOCClass().getValue();
                    // An entity with no class set gives no target.
                    if (aClass == null) return null;
                    // The lookup uses the attribute's current string value and only the entity's
                    // class and the project.
                    return ContextFreeResolveUtil.resolveToProperty(value.getStringValue(), aClass, element.getProject());
                }
            }
        };
    }

    /**
     * With strict set to false, the invocation element itself can be returned if it is a CDEntity;
     * otherwise its nearest enclosing CDEntity is.
     */
    private static CDEntity getEntity(final ConvertContext context) {
        return (CDEntity)context.getInvocationElement().getParentOfType(CDEntity.class, false);
    }
}
