/*
 * A soft reference from an attribute to an entity of the same data model, looked up by the entity
 * name it was built with. Resolving returns the entity's XML element, so navigation lands on the
 * entity's declaration in the model file.
 */
package com.jetbrains.cidr.coredata.model.resolve;

import com.intellij.psi.PsiElement;
import com.intellij.util.xml.ConvertContext;
import com.jetbrains.cidr.coredata.model.dom.CDDomElement;
import com.jetbrains.cidr.coredata.model.dom.CDEntity;

import org.jetbrains.annotations.NotNull;

public class CDEntityReference extends CDReferenceBase {
    private final String myValue;
    private final ConvertContext myContext;

    public CDEntityReference(final String value, @NotNull PsiElement element, final ConvertContext context) {
        super(element);
        myValue = value;
        myContext = context;
    }

    @Override
    public PsiElement resolve() {
        // Assumes the invocation element's parent is a CDDomElement; any other parent makes this
        // cast throw. A name with no matching entity gives a null target.
        final CDEntity entity = ((CDDomElement)myContext.getInvocationElement().getParent()).getModel().getEntity(myValue);
        return (entity != null) ? entity.getXmlElement() : null;
    }
}
