package com.jetbrains.cidr.lang.symbols;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.CommonProcessors;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MostlySingularMultiMap;
import com.jetbrains.cidr.lang.parser.OCElementTypes;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.symbols.cpp.OCDeclaratorSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCDeclaratorSymbolImpl;
import com.jetbrains.cidr.lang.symbols.cpp.OCNamespaceAliasSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedName;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCInstanceVariableSymbolImpl;
import com.jetbrains.cidr.lang.symbols.objc.OCMemberSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCMethodSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCMethodSymbolImpl;
import com.jetbrains.cidr.lang.symbols.objc.OCPropertySymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCPropertySymbolImpl;
import com.jetbrains.cidr.lang.symbols.objc.OCSynthesizeSymbol;
import com.jetbrains.cidr.lang.symbols.objc.SelectorPartSymbolImpl;
import com.jetbrains.cidr.lang.symbols.symtable.OCNamesInternary;
import com.jetbrains.cidr.lang.types.OCIdType;
import com.jetbrains.cidr.lang.types.OCType;
import com.jetbrains.cidr.lang.types.OCTypeBuilder;
import com.jetbrains.cidr.lang.types.OCUnknownType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCBuilderDriver<T> extends BuilderDriverBase<T, OCFile> {
  protected boolean myAssumeNonNullOn;
  private final boolean myHasNullabilityFeature;
  private final boolean myHasClassPropertyFeature;

  private void processSynthesizedProperties(@NotNull final T propertyNode,
                                            @NotNull final MostlySingularMultiMap<String, OCMemberSymbol> members,
                                            @NotNull final OCClassSymbol parent) {
    boolean isSynthesize = false;
    boolean isClass = false;

    // The flags are set as children are visited in order, so only synthesized properties that come
    // after the attribute list and keyword see them.
    for (T child : getChildren(propertyNode)) {
      final IElementType tt = type(child);
      if (tt == OCElementTypes.PROPERTY_ATTRIBUTES_LIST) {
        for (T attr : getChildren(child)) {
          if (type(attr) == OCElementTypes.PROPERTY_ATTRIBUTE) {
            for (T attrKid : getChildren(attr)) {
              if (type(attrKid) == OCTokenTypes.IDENTIFIER) {
                final OCPropertySymbol.PropertyAttribute attribute = OCPropertySymbolImpl.parseAttribute(nodeText(attrKid));
                if (!myHasClassPropertyFeature && attribute == OCPropertySymbol.PropertyAttribute.CLASS) {
                  isClass = true;
                }
              }
            }
          }
        }
      }
      else if (tt == OCElementTypes.OBJC_KEYWORD) {
        for (T grChild : getChildren(child)) {
          if (type(grChild) == OCTokenTypes.SYNTHESIZE_KEYWORD) {
            isSynthesize = true;
          }
        }
      }
      else if (tt == OCElementTypes.SYNTHESIZED_PROPERTY) {
        T prop = null;
        T ivar = null;
        // The first reference is the property and any later one is the ivar. With @synthesize foo
        // = _foo; the property is foo and the ivar is _foo. If there are more than two references,
        // the last one wins.
        for (T grChild : getChildren(child)) {
          if (type(grChild) == OCElementTypes.REFERENCE_ELEMENT) {
            if (prop == null) {
              prop = grChild;
            }
            else {
              ivar = grChild;
            }
          }
        }

        // This is thrown explicitly, so the check runs even when Java assertions are disabled.
        if (prop == null) {
          throw new AssertionError("Property node is null");
        }
        // without an explicit ivar the property name is used
        if (ivar == null) {
          ivar = prop;
        }

        final String propName = OCNamesInternary.intern(nodeText(prop));
        final String ivarName = nodeText(ivar);

        // The ivar name is passed only when a separate ivar node was found. This compares node
        // identity, not text, so foo = foo still passes the name.
        members.add(propName,
                    new OCSynthesizeSymbol(parent.getContainingFile(), getComplexOffsetFromNode(child), propName, Collections.<String>emptyList(), parent, isSynthesize, isClass, ivar != prop ? ivarName : null));
        // An instance variable symbol is added only when the keyword token was SYNTHESIZE_KEYWORD.
        // It is private, has unknown type and is linked back to the property name.
        if (isSynthesize) {
          members.add(ivarName, new OCInstanceVariableSymbolImpl(parent.getContainingFile(), getComplexOffsetFromNode(ivar), ivarName, Collections.<String>emptyList(), parent, OCUnknownType.INSTANCE, OCVisibility.PRIVATE, propName));
        }
      }
    }
  }

  @NotNull
  private List<T> collectReferences(@NotNull final T listNode) {
    List<T> answer = null;

    for (T child : getChildren(listNode)) {
      if (type(child) == OCElementTypes.REFERENCE_ELEMENT) {
        // The list is allocated lazily. With no matches the shared immutable empty list is
        // returned, so callers must not add to the result.
        if (answer == null) answer = new ArrayList<T>();

        answer.add(child);
      }
    }

    return answer != null ? answer : Collections.<T>emptyList();
  }

  @NotNull
  private List<String> collectReferenceNames(@NotNull final T protocolListNode) {
    // Names are trimmed before interning, so surrounding whitespace in the node text does not
    // produce distinct entries.
    return ContainerUtil.map(collectReferences(protocolListNode), t -> OCNamesInternary.intern(nodeText(t).trim()));
  }

  @NotNull
  private List<T> collectGenericParameters(@NotNull final T genericParametersListNode) {
    List<T> answer = null;

    for (T child : getChildren(genericParametersListNode)) {
      if (type(child) == OCElementTypes.GENERIC_PARAMETER) {
        if (answer == null) answer = new ArrayList<T>();
        answer.add(child);
      }
    }

    return answer != null ? answer : Collections.<T>emptyList();
  }

  public void processProperty(@NotNull T propertyNode,
                              @NotNull final MostlySingularMultiMap<String, OCMemberSymbol> members,
                              @NotNull final OCClassSymbol parent,
                              @NotNull final IElementType classType,
                              final boolean isOptional, boolean assumeNonNull) {
    final EnumSet<OCPropertySymbol.FlagAttribute> attributes = EnumSet.noneOf(OCPropertySymbol.FlagAttribute.class);
    final EnumMap<OCPropertySymbol.ValueAttribute, String> stringAttributes = new EnumMap<OCPropertySymbol.ValueAttribute, String>(OCPropertySymbol.ValueAttribute.class);

    for (final T child : getChildren(propertyNode)) {
      final IElementType elementType = type(child);
      if (elementType == OCElementTypes.PROPERTY_ATTRIBUTES_LIST) {
        for (final T attr : getChildren(child)) {
          if (type(attr) == OCElementTypes.PROPERTY_ATTRIBUTE) {
            processPropertyAttribute(attr, attributes, stringAttributes);
          }
        }
      }
      else if (elementType == OCElementTypes.DECLARATION || elementType == OCElementTypes.FUNCTION_DECLARATION) {
        processDeclaration(child,
                           symbol -> _lambda$processProperty$1(attributes, parent, isOptional, stringAttributes, members, classType, symbol),
                           new DeclarationContext<T>(null, null, withQualifiedNameOrNull(parent), null, null, assumeNonNull));
      }
    }
  }

  private void processPropertyAttribute(@NotNull T attr,
                                        @NotNull EnumSet<OCPropertySymbol.FlagAttribute> attributes,
                                        @NotNull EnumMap<OCPropertySymbol.ValueAttribute, String>  stringAttributes) {
    final T attrName = getChildByType(attr, OCTokenTypes.IDENTIFIER);
    if (attrName == null) {
      return;
    }
    final OCPropertySymbol.PropertyAttribute attribute = OCPropertySymbolImpl.parseAttribute(nodeText(attrName));
    if (attribute == null) {
      return;
    }
    // Nullability and class attributes are dropped entirely when the matching language feature is
    // off.
    if ((attribute.getGroup() == OCPropertySymbol.PropertyAttribute.Group.NULLABILITY && !myHasNullabilityFeature) ||
        (attribute.getGroup() == OCPropertySymbol.PropertyAttribute.Group.STATICNESS && !myHasClassPropertyFeature)) {
      return;
    }
    if (attribute instanceof OCPropertySymbol.ValueAttribute) {
      final List<T> identifiers = getChildrenByType(attr, OCTokenTypes.IDENTIFIER);
      // A value attribute needs exactly a name and a value identifier. For getter=isOn the value
      // is isOn. Any other count ignores the attribute.
      if (identifiers.size() != 2) {
        return;
      }
      final String attributeValue = nodeText(identifiers.get(1));
      final String methodName = OCNamesInternary.intern(attributeValue);
      stringAttributes.put((OCPropertySymbol.ValueAttribute)attribute, methodName);
    } else {
      // This relies on every parsed attribute being either a value attribute or a flag attribute.
      assert attribute instanceof OCPropertySymbol.FlagAttribute;
      attributes.add((OCPropertySymbol.FlagAttribute)attribute);
    }
  }

  private void processMethod(@NotNull T methodNode,
                             @NotNull final MostlySingularMultiMap<String, OCMemberSymbol> members,
                             @NotNull final OCClassSymbol parent,
                             final boolean isOptional, boolean assumeNonNull) {
    // Selector parts are concatenated in order. With -(void)setX:(int)x y:(int)y the selector is
    // setX:y:.
    final StringBuilder selector = new StringBuilder();
    boolean isStatic = false;
    boolean isVararg = false;
    OCType returnType = null;
    // -1 means not found yet. The start of the first selector part that has a position wins;
    // otherwise the method node offset is used.
    long offset = -1;

    List<OCMethodSymbol.SelectorPartSymbol> selectors = new ArrayList<OCMethodSymbol.SelectorPartSymbol>();
    List<String> attributeList = null;

    for (T child : getChildren(methodNode)) {
      final IElementType tt = type(child);

      if (tt == OCElementTypes.METHOD_SELECTOR_PART) {
        final Ref<Long> startOffsetRef = new Ref<Long>();

        final OCMethodSymbol.SelectorPartSymbol selectorPartSymbol = processSelectorPart(child, selector, null, startOffsetRef,
                                                                                         parent, assumeNonNull);
        if (selectorPartSymbol != null) {
          selectors.add(selectorPartSymbol);
        }

        if (offset == -1 && !startOffsetRef.isNull()) {
          offset = startOffsetRef.get();
        }
      }
      else if (tt == OCElementTypes.PARAMETER_DECLARATION) {
        // A C-style parameter gets a selector part with no name, holding only the first declarator
        // found.
        final CommonProcessors.FindFirstProcessor<OCDeclaratorSymbol> finder = new CommonProcessors.FindFirstProcessor<OCDeclaratorSymbol>();
        final DeclarationContext<T> innerContext = new DeclarationContext<T>();
        innerContext.setAssumeNonNull(assumeNonNull);
        processParameterDeclaration(child, innerContext, finder);
        final OCMethodSymbol.SelectorPartSymbol syntheticSelector = new SelectorPartSymbolImpl(finder.getFoundValue(), null);
        selectors.add(syntheticSelector);
      }
      else if (tt == OCElementTypes.ATTRIBUTES) {
        if (attributeList != null) {
          attributeList.addAll(processAttributeList(child));
        }
        else {
          attributeList = processAttributeList(child);
        }
      }
      else if (tt == OCElementTypes.TYPE_ELEMENT) {
        // Here builder is the field, since this method has no local of that name.
        final DeclarationContext<T> returnContext = new DeclarationContext<T>(null, null, withQualifiedNameOrNull(parent), null, null, assumeNonNull);
        returnType = processTypeElement(child, createTypeBuilder(returnContext), builder, returnContext);
        List<String> attributes = returnContext.getAttributes();
        if (attributeList != null) {
          if (attributes != null) {
            attributeList.addAll(attributes);
          }
        }
        else {
          // This may hold the context's own list. It is later extended with addAll if an
          // attributes element follows.
          attributeList = attributes;
        }
      }
      else if (tt == OCTokenTypes.PLUS) {
        isStatic = true;
      }
      else if (tt == OCTokenTypes.ELLIPSIS) {
        isVararg = true;
      }
    }

    if (attributeList == null) {
      attributeList = Collections.emptyList();
    }

    if (offset == -1) {
      offset = getComplexOffsetFromNode(methodNode);
    }

    // No symbol is registered when no selector text was found.
    if (selector.length() > 0) {
        members.add(selector.toString(), new OCMethodSymbolImpl(
                myVirtualFile, offset, selector.toString(), attributeList,
                parent, isStatic, isOptional, isVararg, returnType != null ? returnType : OCIdType.pointerToID(), selectors,
                null));
      }
  }

  @Nullable
  private static OCSymbolWithQualifiedName withQualifiedNameOrNull(@Nullable OCClassSymbol parent) {
    return parent instanceof OCSymbolWithQualifiedName ? ((OCSymbolWithQualifiedName)parent) : null;
  }


  private void handleInstanceVariables(@NotNull T ivarsNode,
                                       @NotNull final MostlySingularMultiMap<String, OCMemberSymbol> members,
                                       @NotNull final OCClassSymbol parent,
                                       @NotNull final Processor<OCSymbol> ownerBuilder) {

    processInstanceVariables(ivarsNode, symbol -> _lambda$handleInstanceVariables$2(members, ownerBuilder, symbol), parent);
  }

  @Nullable
  public OCMethodSymbol.SelectorPartSymbol processSelectorPart(@NotNull final T selectorNode,
                                                               @NotNull final StringBuilder builder,
                                                               @Nullable final ComplexTextRange scope,
                                                               @NotNull final Ref<Long> startOffset,
                                                               @Nullable OCClassSymbol parent,
                                                               boolean assumeNonNull) {
    String selectorName = null;
    String parameterName = null;
    // A part without a type element keeps this default parameter type.
    OCType paramType = OCIdType.pointerToID();
    boolean passByReference = false;
    long offset = getComplexOffsetFromNode(selectorNode);

    List<String> stringAttributes = null;

    for (T child : getChildren(selectorNode)) {
      final IElementType tt = type(child);
      if (tt == OCTokenTypes.IDENTIFIER) {
        // The offset moves to each identifier, so the parameter symbol is placed at the parameter
        // name while startOffset keeps the keyword.
        offset = OCSymbolOffsetUtil.getComplexOffset(nodeStructure, child);
        if (selectorName == null) {
          startOffset.set(offset);
          selectorName = nodeText(child);
          builder.append(selectorName);
        }
        else {
          parameterName = nodeText(child);
        }
      }
      else if (tt == OCTokenTypes.COLON) {
        if (selectorName != null) {
          selectorName += ":";
        }
        else {
          offset = OCSymbolOffsetUtil.getComplexOffset(nodeStructure, child);
          startOffset.set(offset);
          selectorName = ":";
        }

        builder.append(':');
      }
      else if (tt == OCElementTypes.TYPE_ELEMENT) {
        final DeclarationContext<T> declarationContext = new DeclarationContext<T>(null, null, withQualifiedNameOrNull(parent), null, null, assumeNonNull);
        final OCTypeBuilder typeBuilder = createTypeBuilder(declarationContext);
        // this.builder is the field, not the StringBuilder parameter of the same name, which only
        // accumulates the selector text.
        paramType = processTypeElement(child, typeBuilder, this.builder, declarationContext);
        passByReference = typeBuilder.isPassByReference();
        List<String> attributes = declarationContext.getAttributes();
        if (attributes != null) {
          if (stringAttributes != null) {
            stringAttributes.addAll(attributes);
          }
          else {
            stringAttributes = attributes;
          }
        }
      }
      else if (tt == OCElementTypes.ATTRIBUTES) {
        if (stringAttributes != null) {
          stringAttributes.addAll(processAttributeList(child));
        }
        else {
          stringAttributes = processAttributeList(child);
        }
      }
    }

    // Null is returned when neither a keyword nor a colon was seen. A part with a keyword but no
    // parameter name gets a null parameter.
    if (selectorName != null) {
      OCDeclaratorSymbolImpl parameter = null;
      if (parameterName != null) {
        if (stringAttributes == null) stringAttributes = Collections.emptyList();
        final OCQualifiedName qualifiedName = OCQualifiedName.interned(parameterName);
        // Only the pass-by-reference flag is ever set here; otherwise the mask is 0.
        final int properties = passByReference ? OCDeclaratorSymbol.Property.IS_PASS_BY_REF.getMask() : 0;
        parameter = new OCDeclaratorSymbolImpl(myVirtualFile, offset, withQualifiedNameOrNull(parent), qualifiedName, stringAttributes, paramType, OCSymbolKind.PARAMETER, null, Collections.<String>emptyList(), null, properties, 0, scope,
                                               null);
      }
      return new SelectorPartSymbolImpl(parameter, OCNamesInternary.intern(selectorName));
    }

    return null;
  }

  private void processInstanceVariables(@NotNull T parentNode,
                                        @NotNull Processor<OCSymbol> builder,
                                        @NotNull OCClassSymbol parent) {
    // Visibility starts at the Objective-C default for ivars. Each visibility keyword changes it
    // for all following declarations until the next keyword.
    OCVisibility curScope = OCVisibility.getDefaultObjCVisibility(OCSymbolKind.INSTANCE_VARIABLE);

    for (T child : getChildren(parentNode)) {
      final IElementType tt = type(child);
      if (tt == OCElementTypes.OBJC_KEYWORD) {
        for (T grChild : getChildren(child)) {
          final IElementType grTt = type(grChild);
          if (OCTokenTypes.IVAR_VISIBILITY_KEYWORDS.contains(grTt)) {
            curScope = OCVisibility.getVisibilityFromElementType(grTt);
          }
        }
      }
      else if (tt == OCElementTypes.DECLARATION) {
        // Ivars use the driver-wide assumeNonNull state, not a per-call value.
        processDeclaration(child, builder, new DeclarationContext<T>(null, parent, null, curScope, null, myAssumeNonNullOn));
      }
    }
  }

  public void processNamespaceAlias(@NotNull T alias, @NotNull Processor<OCSymbol> builder, @NotNull DeclarationContext<T> context) {

    String name = null;
    OCQualifiedName qualifiedName = null;
    final ComplexTextRange scope = getScope(alias, context.getParent());
    for (T child : getChildren(alias)) {
      final IElementType tt = type(child);
      if (tt == OCTokenTypes.IDENTIFIER) {
        // If several identifiers appear, the last one becomes the alias name.
        name = nodeText(child);
      }
      else if (tt == OCElementTypes.REFERENCE_ELEMENT) {
        qualifiedName = processQualifiedName(child, qualifiedName, context);
      }
    }

    // No alias symbol or reference is produced unless a target reference was parsed.
    if (qualifiedName != null) {
      final long startOffset = getComplexOffsetFromNode(alias);
      final OCSymbolReference reference = OCSymbolReference
        .getGlobalReference(qualifiedName, context.getParentSymbol(), myVirtualFile, startOffset, OCSymbolReference.SymbolKindFilter.ONLY_NAMESPACE);

      // The target reference is also recorded in the context at the alias's own offset.
      context.addSymbolReference(Pair.create(reference, startOffset));
      final OCNamespaceAliasSymbol result = new OCNamespaceAliasSymbol(myVirtualFile, startOffset, context.getParentSymbol(), OCQualifiedName.interned(name), reference, scope);
      builder.process(result);
    }
  }

  public void processUsingStatement(@NotNull T statement,
                                    @NotNull Processor<OCSymbol> builder,
                                    @NotNull DeclarationContext<T> context) {
    OCSymbolKind kind = OCSymbolKind.SYMBOL_USING_SYMBOL;
    OCQualifiedName qualifiedName = null;
    String name = null;
    long nameOffset = 0;

    final ComplexTextRange scope = getScope(statement, context.getParent());

    for (T child : getChildren(statement)) {
      final IElementType tt = type(child);
      if (tt == OCElementTypes.CPP_TEMPLATE_PARAMETER_LIST) {
        // Template parameter lists are appended to the caller's context, not to a local copy.
        context.getTemplateParameters().add(child);
      }
      else if (tt == OCTokenTypes.USING_CPP_KEYWORD) {
        continue;
      }
      else if (tt == OCTokenTypes.NAMESPACE_CPP_KEYWORD) {
        kind = OCSymbolKind.NAMESPACE_USING_SYMBOL;
      }
      else if (tt == OCTokenTypes.IDENTIFIER) {
        name = nodeText(child);
        nameOffset = OCSymbolOffsetUtil.getComplexOffset(nodeStructure, child);
      }
      // This is a separate if, not part of the chain above, so every token is also checked here. A
      // leading :: yields the global name only when no qualifier has been read yet, as in using
      // ::foo;.
      if (tt == OCTokenTypes.COLON2X && qualifiedName == null) {
        qualifiedName = OCQualifiedName.GLOBAL;
      }
      else if (tt == OCElementTypes.REFERENCE_ELEMENT) {
        // Once an identifier has been read, later references no longer change the qualified name
        // or its offset.
        if (name == null) {
          qualifiedName = processQualifiedName(child, qualifiedName, context);
          nameOffset = getComplexOffsetFromNode(child);
        }
      }
      else if (tt == OCElementTypes.TYPE_ELEMENT) { // using AliasName = OtherName;
        // The alias form ends the statement here, so the trailing processUsingDeclarator call is
        // skipped and any comma-separated items are not visited.
        processAliasUsing(statement, builder, context, name, nameOffset, scope, child);
        return;
      }
      else if (tt == OCTokenTypes.COMMA) {
        processUsingDeclarator(builder, context, kind, qualifiedName, nameOffset, scope);
        qualifiedName = null;
        name = null;
        nameOffset = 0;
      }
    }

    // The last item, or the only one, is emitted here even when no qualified name was read.
    processUsingDeclarator(builder, context, kind, qualifiedName, nameOffset, scope);
  }

}
