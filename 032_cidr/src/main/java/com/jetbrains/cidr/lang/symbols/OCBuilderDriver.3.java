package com.jetbrains.cidr.lang.symbols;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.CommonProcessors;
import com.intellij.util.Processor;
import com.intellij.util.containers.MostlySingularMultiMap;
import com.jetbrains.cidr.lang.parser.OCElementTypes;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;
import com.jetbrains.cidr.lang.symbols.cpp.OCDeclaratorSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCDeclaratorSymbolImpl;
import com.jetbrains.cidr.lang.symbols.cpp.OCNamespaceAliasSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedName;
import com.jetbrains.cidr.lang.symbols.cpp.OCUsingSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCMemberSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCMethodSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCMethodSymbolImpl;
import com.jetbrains.cidr.lang.symbols.objc.OCPropertySymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCPropertySymbolImpl;
import com.jetbrains.cidr.lang.symbols.objc.SelectorPartSymbolImpl;
import com.jetbrains.cidr.lang.symbols.symtable.OCNamesInterner;
import com.jetbrains.cidr.lang.types.OCIdType;
import com.jetbrains.cidr.lang.types.OCType;
import com.jetbrains.cidr.lang.types.OCTypeBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Driver for symbol builders: generic handler driver for different AST implementations
 */
public class OCBuilderDriver<T> extends BuilderDriverBase<T> {
  protected boolean myAssumeNonNullOn;
  private final boolean myHasNullabilityFeature;

  private final boolean myHasClassPropertyFeature;

  private void processPropertyAttribute(@NotNull T attr,
                                        @NotNull EnumSet<OCPropertySymbol.FlagAttribute> attributes,
                                        @NotNull EnumMap<OCPropertySymbol.ValueAttribute, String> stringAttributes) {
    final T attrName = getChildByType(attr, OCTokenTypes.IDENTIFIER);
    if (attrName == null)
      return;

    final OCPropertySymbol.PropertyAttribute attribute = OCPropertySymbolImpl.parseAttribute(nodeText(attrName));
    // Attributes from a group whose language feature is off are dropped silently. Nullability is
    // dropped without the nullability feature and class properties without the class-property
    // feature, so they never reach the symbol.
    if (attribute == null ||
        (attribute.getGroup() == OCPropertySymbol.PropertyAttribute.Group.NULLABILITY && !myHasNullabilityFeature) ||
        (attribute.getGroup() == OCPropertySymbol.PropertyAttribute.Group.STATICNESS && !myHasClassPropertyFeature)) {
      return;
    }

    if (attribute instanceof OCPropertySymbol.ValueAttribute) {
      final List<T> identifiers = getChildrenByType(attr, OCTokenTypes.IDENTIFIER);
      // A value attribute must look like "getter=name": exactly two identifiers, the attribute and
      // its value. Any other count is ignored.
      if (identifiers.size() != 2) return;

      final String attributeValue = nodeText(identifiers.get(1));
      final String methodName = OCNamesInterner.intern(attributeValue);
      stringAttributes.put((OCPropertySymbol.ValueAttribute)attribute, methodName);
    }
    else {
      // parseAttribute returns either a value attribute or a flag attribute, so anything reaching
      // this branch is a flag.
      assert attribute instanceof OCPropertySymbol.FlagAttribute;
      attributes.add((OCPropertySymbol.FlagAttribute)attribute);
    }
  }

  private void processMethod(@NotNull T methodNode,
                             @NotNull MostlySingularMultiMap<String, OCMemberSymbol> members,
                             @NotNull OCClassSymbol parent,
                             boolean isOptional, boolean assumeNonNull) {
    final StringBuilder selector = new StringBuilder();
    boolean isStatic = false;
    boolean isVararg = false;
    OCType returnType = null;
    long offset = -1;
    final List<OCMethodSymbol.SelectorPartSymbol> selectors = new ArrayList<OCMethodSymbol.SelectorPartSymbol>();

    List<String> attributeList = null;
    for (final T child : getChildren(methodNode)) {
      final IElementType tt = type(child);
      if (tt == OCElementTypes.METHOD_SELECTOR_PART) {
        final Ref<Long> startOffsetRef = new Ref<Long>();
        final OCMethodSymbol.SelectorPartSymbol selectorPartSymbol = processSelectorPart(child, selector, null, startOffsetRef, parent, assumeNonNull);
        if (selectorPartSymbol != null) {
          selectors.add(selectorPartSymbol);
        }
        // Only the first selector part that reports a start offset fixes the method offset. For "-
        // (void)a:(int)x b:(int)y" that is the offset of "a", not of "b".
        if (offset == -1 && !startOffsetRef.isNull()) {
          offset = startOffsetRef.get().longValue();
        }
      }
      else if (tt == OCElementTypes.PARAMETER_DECLARATION) {
        // A parameter declaration, such as C-style arguments after an ellipsis, becomes a selector
        // part with no name. Only the first declarator found is kept, and that may be null.
        final CommonProcessors.FindFirstProcessor<OCDeclaratorSymbol> finder = new CommonProcessors.FindFirstProcessor<OCDeclaratorSymbol>();
        final DeclarationContext<T> innerContext = new DeclarationContext<T>();
        innerContext.setAssumeNonNull(assumeNonNull);
        processParameterDeclaration(child, innerContext, finder);
        final OCMethodSymbol.SelectorPartSymbol syntheticSelector = new SelectorPartSymbolImpl(finder.getFoundValue(), null);
        selectors.add(syntheticSelector);
      }
      else if (tt == OCElementTypes.ATTRIBUTES) {
        // Attributes can appear several times and are also collected from the return type, so
        // lists are merged rather than replaced. attributeList stays null until the first non-null
        // list arrives.
        if (attributeList != null) {
          attributeList.addAll(processAttributeList(child));
        }
        else {
          attributeList = processAttributeList(child);
        }
      }
      else if (tt == OCElementTypes.TYPE_ELEMENT) {
        final DeclarationContext<T> returnContext = new DeclarationContext<T>(null, null, withQualifiedNameOrNull(parent), null, null, assumeNonNull);
        returnType = processTypeElement(child, createTypeBuilder(returnContext), builder, returnContext);
        final List<String> attributes = returnContext.getAttributes();
        // The return context may report null attributes; in that case the list gathered so far is
        // kept.
        if (attributeList != null) {
          if (attributes != null) {
            attributeList.addAll(attributes);
          }
        }
        else {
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

    // A method with no named selector part, which is possible only in malformed code, falls back
    // to the offset of the whole method node.
    if (offset == -1) {
      offset = getComplexOffsetFromNode(methodNode);
    }

    // An empty selector means no selector part was recognised, so nothing is registered. Methods
    // are keyed by their full selector text, for example "a:b:".
    if (selector.length() > 0) {
      final OCMemberSymbol methodSymbol = new OCMethodSymbolImpl(myVirtualFile, offset,
                                                                 selector.toString(), attributeList, parent, isStatic, isOptional,
                                                                 isVararg, returnType != null ? returnType : OCIdType.pointerToID(),
                                                                 selectors, null);

      members.add(selector.toString(), methodSymbol);
    }
  }

  @Nullable
  private static OCSymbolWithQualifiedName withQualifiedNameOrNull(@Nullable OCClassSymbol parent) {
    return parent instanceof OCSymbolWithQualifiedName ? (OCSymbolWithQualifiedName)parent : null;
  }

  private void handleInstanceVariables(@NotNull T ivarsNode, @NotNull MostlySingularMultiMap<String, OCMemberSymbol> members, @NotNull OCClassSymbol parent, @NotNull final Processor<OCSymbol> ownerBuilder) {
    processInstanceVariables(ivarsNode, symbol -> _lambda$handleInstanceVariables$2(members, ownerBuilder, symbol), parent);
  }

  public @Nullable OCMethodSymbol.SelectorPartSymbol processSelectorPart(@NotNull T selectorNode,
                                                                         @NotNull StringBuilder builder,
                                                                         @Nullable ComplexTextRange scope,
                                                                         @NotNull Ref<Long> startOffset, @Nullable OCClassSymbol parent, boolean assumeNonNull) {
    String selectorName = null;
    String parameterName = null;
    OCType paramType = OCIdType.pointerToID();
    boolean passByReference = false;
    // The node offset is only a default. It is replaced by the offset of the last identifier or
    // leading colon, so a named parameter is placed at its parameter name.
    long offset = getComplexOffsetFromNode(selectorNode);
    List<String> stringAttributes = null;

    for (final T child : getChildren(selectorNode)) {
      final IElementType tt = type(child);
      if (tt == OCTokenTypes.IDENTIFIER) {
        offset = OCSymbolOffsetUtil.getComplexOffset(nodeStructure, child);
        // The first identifier is the selector keyword and the second is the parameter name. In
        // "count:(int)n" the keyword is "count" and the parameter is "n".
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
        // A colon completes the keyword, giving "count:". A part with no keyword, as in "a::",
        // starts with ":" and takes the colon's offset as its start.
        if (selectorName != null) {
          selectorName = selectorName + ":";
        }
        else {
          offset = OCSymbolOffsetUtil.getComplexOffset(nodeStructure, child);
          startOffset.set(offset);
          selectorName = ":";
        }
        // The colon is appended to the shared builder even when the keyword is absent, so the full
        // selector keeps one colon per argument.
        builder.append(':');
      }
      else if (tt == OCElementTypes.TYPE_ELEMENT) {
        final DeclarationContext<T> declarationContext = new DeclarationContext<T>(null, null, withQualifiedNameOrNull(parent), null, null, assumeNonNull);
        final OCTypeBuilder typeBuilder = createTypeBuilder(declarationContext);
        paramType = processTypeElement(child, typeBuilder, this.builder, declarationContext);
        // Pass-by-reference is read from the same builder that built the parameter type. The
        // builder must therefore be the one passed to processTypeElement.
        passByReference = typeBuilder.isPassByReference();
        final List<String> attributes = declarationContext.getAttributes();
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

    // A part with neither an identifier nor a colon yields null, and the caller skips it.
    if (selectorName != null) {
      OCDeclaratorSymbolImpl parameter = null;
      // Parameter attributes are only materialised when there is a parameter name. A keyword-only
      // part such as "init" carries no parameter.
      if (parameterName != null) {
        if (stringAttributes == null) {
          stringAttributes = Collections.emptyList();
        }
        final OCQualifiedName qualifiedName = OCQualifiedName.interned(parameterName);
        // A property mask of zero means no declarator properties are set.
        final int properties = passByReference ? OCDeclaratorSymbol.Property.IS_PASS_BY_REF.getMask() : 0;
        parameter = new OCDeclaratorSymbolImpl(myVirtualFile, offset, withQualifiedNameOrNull(parent), qualifiedName, stringAttributes, paramType, OCSymbolKind.PARAMETER, null, Collections.emptyList(), null, properties, 0, scope, null);
      }

      return new SelectorPartSymbolImpl(parameter, OCNamesInterner.intern(selectorName));
    }

    return null;
  }

  private void processInstanceVariables(@NotNull T parentNode, @NotNull Processor<OCSymbol> builder, @NotNull OCClassSymbol parent) {
    // Instance variables start with the default Objective-C visibility. Each @public, @private or
    // similar keyword changes it for every declaration that follows until the next keyword.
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
        // Instance variables use the driver-wide assume-nonnull state, not a per-call value.
        processDeclaration(child, builder, new DeclarationContext<T>(null, parent, null, curScope, null, myAssumeNonNullOn));
      }
    }
  }

  public void processNamespaceAlias(@NotNull T alias, @NotNull Processor<OCSymbol> builder, @NotNull DeclarationContext<T> context) {
    String name = null;
    OCQualifiedName qualifiedName = null;
    final ComplexTextRange scope = getScope(alias, context.getParent());
    long startOffset = getComplexOffsetFromNode(alias);
    // If no identifier is present, the name offset falls back to the start of the alias.
    long nameOffset = startOffset;
    for (T child : getChildren(alias)) {
      IElementType tt = type(child);
      if (tt == OCTokenTypes.IDENTIFIER) {
        name = nodeText(child);
        nameOffset = getComplexOffsetFromNode(child);
      }
      else if (tt == OCElementTypes.REFERENCE_ELEMENT) {
        qualifiedName = processQualifiedName(child, qualifiedName, context);
      }
    }

    // Without a target reference no alias symbol is created, even if a name was seen. A reference
    // is recorded at the statement start offset before the symbol is built.
    if (qualifiedName != null) {
      OCSymbolReference reference =
        OCSymbolReference.getGlobalReference(qualifiedName, context.getParentSymbol(), myVirtualFile,
                                             startOffset, OCSymbolReference.SymbolKindFilter.ONLY_NAMESPACE);
      context.addSymbolReference(Pair.create(reference, startOffset));

      final OCNamespaceAliasSymbol result = new OCNamespaceAliasSymbol(myVirtualFile, startOffset, nameOffset, context.getParentSymbol(),
                                                                       OCQualifiedName.interned(name), reference, scope);
      builder.process(result);
    }
  }

  public void processUsingStatement(@NotNull T statement, @NotNull Processor<OCSymbol> builder, @NotNull DeclarationContext<T> context) {

    OCSymbolKind kind = OCSymbolKind.SYMBOL_USING_SYMBOL;
    OCQualifiedName qualifiedName = null;
    String name = null;
    long nameOffset = 0;
    final ComplexTextRange scope = getScope(statement, context.getParent());
    for (final T child : getChildren(statement)) {
      IElementType tt = type(child);
      if (tt == OCElementTypes.CPP_TEMPLATE_PARAMETER_LIST) {
        context.getTemplateParameters().add(child);
      }
      else if (tt != OCTokenTypes.USING_CPP_KEYWORD) {
        if (tt == OCTokenTypes.NAMESPACE_CPP_KEYWORD) {
          kind = OCSymbolKind.NAMESPACE_USING_SYMBOL;
        }
        else if (tt == OCTokenTypes.IDENTIFIER) {
          name = nodeText(child);
          nameOffset = OCSymbolOffsetUtil.getComplexOffset(nodeStructure, child);
        }
      }

      // This chain runs for every child, including the ones matched above, so an identifier both
      // sets the name and falls through here. A leading "::" marks the name as global only while
      // nothing has been qualified yet.
      if (tt == OCTokenTypes.COLON2X) {
        if (qualifiedName == null) {
          qualifiedName = OCQualifiedName.GLOBAL;
        }
      }
      else if (tt == OCElementTypes.REFERENCE_ELEMENT) {
        // Once a plain identifier has been seen, a later reference is ignored, so "using X = ..."
        // style names are never treated as qualified targets.
        if (name == null) {
          qualifiedName = processQualifiedName(child, qualifiedName, context);
          nameOffset = getComplexOffsetFromNode(child);
        }
      }
      else if (tt == OCElementTypes.ATTRIBUTES) {
        final List<String> processedAttributes = processAttributeList(child);
        context.addAttributes(processedAttributes);
      }
      else if (tt == OCElementTypes.TYPE_ELEMENT) {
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

    // The final declarator has no trailing comma. processUsingDeclarator ignores a null qualified
    // name, so this is harmless after a reset or an alias return.
    processUsingDeclarator(builder, context, kind, qualifiedName, nameOffset, scope);
  }

  private void processUsingDeclarator(@NotNull Processor<OCSymbol> builder,
                                      @NotNull DeclarationContext<T> context,
                                      OCSymbolKind kind,
                                      OCQualifiedName qualifiedName,
                                      long nameOffset, ComplexTextRange scope) {
    // A name-less qualifier, for example a lone "::", produces no symbol and no reference.
    if (qualifiedName == null || qualifiedName.getName() == null) return;
    OCSymbolReference.SymbolFilter filter = OCSymbolReference.SymbolFilter.NONE;
    if (kind == OCSymbolKind.NAMESPACE_USING_SYMBOL) {
      filter = OCSymbolReference.SymbolKindFilter.ONLY_NAMESPACE;
    }
    OCSymbolReference reference;
    // Inside a function body the target is resolved against the local context; otherwise a global
    // reference anchored at the name offset is used.
    if (context.getLocalContext() != null) {
      reference = OCSymbolReference.getLocalReference(qualifiedName, context.getLocalContext(), filter);
    }
    else {
      reference = OCSymbolReference
        .getGlobalReference(qualifiedName, context.getParentSymbol(), myVirtualFile, nameOffset, filter);
    }
    context.addSymbolReference(Pair.create(reference, nameOffset));

    OCSymbol usingSymbol =
      new OCUsingSymbol(myVirtualFile, nameOffset, context.getParentSymbol(), reference, kind, context.getVisibility(), scope);
    builder.process(usingSymbol);
  }

  private void processRequirement(@NotNull T requirement, @NotNull Processor<OCSymbol> builder, @NotNull DeclarationContext<T> context) {
    for (T child : getChildren(requirement)) {
      final IElementType tt = type(child);
      if (tt == OCElementTypes.CONCEPT_PLACEHOLDER_TYPE_ELEMENT || tt == OCElementTypes.TYPE_ELEMENT) {
        processTypeElement(child, createTypeBuilder(context), builder, context);
      }
    }
  }

  public void processRequiresClause(@NotNull T requiresClause, @NotNull Processor<OCSymbol> builder, @NotNull DeclarationContext<T> context) {
    for (T child : getChildren(requiresClause)) {
      final IElementType tt = type(child);
      // Parameter lists in a requires expression are walked only for their side effects; the
      // collected types are not used here.
      if (tt == OCElementTypes.PARAMETER_LIST) {
        final List<OCType> paramTypes = new ArrayList<>();
        processParameterList(child, null, paramTypes, context, null);
      }
      // The requirement body is scanned one level deep, and only its direct requirement children
      // are processed.
      if (tt == OCElementTypes.EAGER_BLOCK_STATEMENT) {
        for (T requirement : getChildren(child)) {
          if (type(requirement) == OCElementTypes.CPP_REQUIREMENT) {
            processRequirement(requirement, builder, context);
          }
        }
      }
    }
  }
}
