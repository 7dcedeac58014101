package com.jetbrains.cidr.lang.symbols;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MostlySingularMultiMap;
import com.jetbrains.cidr.lang.parser.OCElementTypes;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;
import com.jetbrains.cidr.lang.symbols.cpp.OCDeclaratorSymbolImpl;
import com.jetbrains.cidr.lang.symbols.cpp.OCNamespaceSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;
import com.jetbrains.cidr.lang.types.OCAutoType;
import com.jetbrains.cidr.lang.types.OCStructType;
import com.jetbrains.cidr.lang.types.OCType;
import com.jetbrains.cidr.lang.types.OCTypeArgument;
import com.jetbrains.cidr.lang.types.OCTypeBuilder;
import com.jetbrains.cidr.lang.util.OCExceptionSpecificationInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCBuilderDriver<T> extends BuilderDriverBase<T> {
  protected boolean myAssumeNonNullOn;

  private static boolean isEmptyAutoType(OCType type) {
    return type instanceof OCAutoType && ((OCAutoType)type).getExpressionSymbol() == null;
  }

  private long contextOffset = -1;

  /**
   * Returns the complex offset of a node; -1 in contextOffset means no override is active.
   */
  public long getComplexOffsetFromNode(@NotNull T node) {
    final List<T> children = ContainerUtil.collect(getChildren(node).iterator());
    final long offset = OCSymbolOffsetUtil.getComplexOffset(nodeStructure, node);
    // When contextOffset is set it overrides every node's offset, including those of recursive
    // calls on children; the child list and the node's own offset are computed first but then
    // unused.
    if (contextOffset != -1) return contextOffset;
    if (children.isEmpty()) {
      return offset;
    }
    // A node's offset is its own offset adjusted by the offset of its first child, recursing down
    // the first-child chain until a leaf is reached.
    return OCSymbolOffsetUtil.adjust(offset, getComplexOffsetFromNode(children.get(0)));
  }


  /*
   * type elem
   *   0..n of:
   *     type modifiers - learned by type builder
   *     struct - processed immediately
   *     name
   */
  public OCType processTypeElement(@NotNull T typeElement, @NotNull OCTypeBuilder typeBuilder, @Nullable Processor<OCSymbol> builder, @NotNull DeclarationContext<T> context) {
    List<OCType> parameterTypes = null;
    List<String> parameterNames = null;
    boolean wasTypeOf = false;
    boolean first = true;
    boolean wasParameters = false;
    boolean isConstFun = false, isVolatileFun = false, isLvalueFun = false, isRvalueFun = false;
    for (T child: getChildren(typeElement)) {
      IElementType tt = type(child);
      // Only a left parenthesis that is the very first child is skipped; later parentheses fall
      // through to the generic learn branch unless inside typeof or decltype.
      if (first && tt == OCTokenTypes.LPAR) {
        first = false;
        continue;
      }

      if (tt == OCElementTypes.STRUCT || tt == OCElementTypes.ENUM || tt == OCElementTypes.UNION) {
        processStruct(child, typeBuilder, builder, context);
      }
      else if (tt == OCElementTypes.REFERENCE_ELEMENT) {
        processReference(child, typeBuilder, builder, context);
      } else if (tt == OCElementTypes.PARAMETER_LIST) {
        // Once a parameter list has been seen, later const, volatile, & and && qualify the
        // function itself rather than the learned type, so this flag must be set before those
        // tokens are reached.
        wasParameters = true;
        parameterTypes = new ArrayList<>();
        parameterNames = new ArrayList<>();
        // A second parameter list replaces the lists collected from the first one.
        processParameterList(child, null, parameterTypes, context, parameterNames);
      }
      else if (tt == OCTokenTypes.BLOCK_KEYWORD)
        context.addModifier(OCSymbolAttribute.BLOCK_MODIFIABLE);
      else if (tt == OCElementTypes.ATTRIBUTES) {
        List<String> processedAttributes = processAttributeList(child);
        context.addAttributes(processedAttributes);
        typeBuilder.learnAttributes(processedAttributes);
      }
      else if (tt == OCTokenTypes.STATIC_KEYWORD) {
        context.addModifier(OCSymbolAttribute.STATIC);
      }
      else if (tt == OCTokenTypes.MUTABLE_CPP_KEYWORD) {
        context.addModifier(OCSymbolAttribute.MUTABLE);
      }
      else if (tt == OCTokenTypes.CONSTEXPR_CPP_KEYWORD) {
        context.addModifier(OCSymbolAttribute.CONSTEXPR);
      }
      else if (tt == OCTokenTypes.FRIEND_CPP_KEYWORD) {
        context.addModifier(OCSymbolAttribute.FRIEND);
      }
      else if (tt == OCTokenTypes.NORETURN_KEYWORD) {
        context.addModifier(OCSymbolAttribute.NORETURN);
      }
      else if (tt == OCTokenTypes.CONST_KEYWORD) {
        if (wasParameters)
          isConstFun = true;
        else
          typeBuilder.learn(tt);
      }
      else if (tt == OCTokenTypes.VOLATILE_KEYWORD) {
        if (wasParameters)
          isVolatileFun = true;
        else
          typeBuilder.learn(tt);
      }
      else if (tt == OCTokenTypes.AND) {
        if (wasParameters)
          isLvalueFun = true;
        else
          typeBuilder.learn(tt);
      }
      else if (tt == OCTokenTypes.ANDAND) {
        if (wasParameters)
          isRvalueFun = true;
        else
          typeBuilder.learn(tt);
      }
      else if (tt == OCTokenTypes.TYPEOF_KEYWORD || tt == OCTokenTypes.DECLTYPE_CPP_KEYWORD) {
        wasTypeOf = true;
      }
      else if (tt == OCTokenTypes.IDENTIFIER) {
        typeBuilder.learn(tt, nodeText(child), myVirtualFile, getComplexOffsetFromNode(child));
      } else if (OCElementTypes.EXPRESSIONS.contains(tt) && wasTypeOf) {
        typeBuilder.learnBaseType(createAutoType(child, null, context));
      }
      else if (OCElementTypes.EXPRESSIONS.contains(tt) && typeBuilder.isInsideBrackets()) {
        typeBuilder.learnArrayLengthSymbol(getExpressionSymbol(child, context));
      }
      else if (tt == OCElementTypes.CPP_QUALIFIED_POINTER) {
        for (T grChild : getChildren(child)) {
          if (type(grChild) == OCElementTypes.CPP_NAMESPACE_QUALIFIER) {
            typeBuilder.setPointerQualifier(processQualifiedName(grChild, null, context), myVirtualFile, getComplexOffsetFromNode(grChild));
          }
        }
        typeBuilder.learn(OCTokenTypes.MUL);
      }
      else if (!OCTokenTypes.WHITESPACES.contains(tt) && (!wasTypeOf || (tt != OCTokenTypes.LPAR && tt != OCTokenTypes.RPAR))) {
        typeBuilder.learn(tt);
      }
      first = false;
    }

    // The flag tells the builder whether a parameter list was present, so a plain type is not
    // treated as a function result.
    OCType returnType = typeBuilder.getResult(parameterTypes != null);
    return typeBuilder.createFunction(returnType, parameterTypes, parameterNames, true, isConstFun, isVolatileFun,
                                      isLvalueFun, isRvalueFun, OCExceptionSpecificationInfo.createForNone());
  }

  /**
   * Builds the symbol for a struct, class, union or enum node. The struct symbol is created lazily
   * at the first brace, using-statement or member declaration, or after the loop if none occurs,
   * which then marks a body-less predeclaration.
   */
  public void processStruct(@NotNull T structNode, @NotNull OCTypeBuilder typeBuilder, @Nullable Processor<OCSymbol> builder, @NotNull DeclarationContext<T> context) {
    T baseClause = null;
    T specialization = null;

    OCStructSymbol structSymbol = null;

    String name = null;
    OCQualifiedName qualifier = null;
    OCQualifiedNameWithArguments nameWithArguments = null;

    OCSymbolKind kind = OCSymbolKind.STRUCT;
    boolean hasClassKeyword = false;
    OCSymbolKind contextType = OCSymbolKind.STRUCT_FIELD;

    List<String> attributeList = context.getAttributes();
    boolean isEnumClass = false;
    boolean isFinal = false;
    boolean isFirst = false;

    long startOffset = getComplexOffsetFromNode(structNode);

    final Object structParent = context.getParent();
    final ComplexTextRange structParentScope = getComplexTextRange(structParent);

    OCVisibility curVisibility = null;
    OCVisibility defaultVisibility = null;

    for (T child: getChildren(structNode)) {
      IElementType tt = type(child);
      // isFirst is set to false at the end of every iteration and never set back to true, so this
      // global-qualifier branch never fires.
      if (tt == OCTokenTypes.COLON2X && isFirst) {
        qualifier = OCQualifiedName.GLOBAL;
      }
      else if (tt == OCElementTypes.CPP_NAMESPACE_QUALIFIER) {
        // Each qualifier segment becomes a nested container symbol: a struct when it carries
        // template arguments, a namespace otherwise. The context and builder are rebound to it, so
        // the struct and later segments are declared inside the innermost one.
        for (Pair<String, List<OCTypeArgument>> pair : processQualifiedName(child, qualifier, context).flattenWithArguments()) {
          OCNamespaceSymbol namespaceSymbol;
          if (pair.second != null) {
            namespaceSymbol = new OCStructSymbol(myVirtualFile, startOffset, context.getParentSymbol(),
                                                 OCQualifiedName.interned(pair.first), Collections.emptyList(), kind, Collections.emptyList(), Collections.emptyList(), pair.second,
                                                 null, null, structParentScope,
                                                 context.getVisibility(), OCStructSymbol.Property.IS_QUALIFIED_CONTAINER.getMask(), 0, hasClassKeyword);
          }
          else {
            namespaceSymbol = new OCNamespaceSymbol(myVirtualFile, startOffset, getComplexOffsetFromNode(child),
                                                    context.getParentSymbol(), OCQualifiedName.interned(pair.first), Collections.emptyList(), null, null, null, false, false, true);
          }

          final List<T> templateParameters = context.getTemplateParameters();
          context = createDeclarationContext(namespaceSymbol);
          // The new context starts without template parameters, so the enclosing ones are carried
          // over explicitly.
          context.getTemplateParameters().addAll(templateParameters);

          if (builder != null) {
            builder.process(namespaceSymbol);
          }
          builder = namespaceSymbol.getBuilder();
        }
      }
      else if (tt == OCTokenTypes.FINAL_CPP_KEYWORD) {
        isFinal = true;
      }
      else if (tt == OCTokenTypes.LBRACE
               || tt == OCElementTypes.CPP_USING_STATEMENT
               || OCElementTypes.CPP_DECLARATIONS.contains(tt)) {
        // A struct or union with no name and no declarators is anonymous; its members are then
        // placed in the enclosing scope.
        boolean myAnonymous = context.isDeclarationWithoutDeclarators && name == null && kind.isStructLike();
        if (structSymbol == null) {
          List<Pair<OCType, OCVisibility>> bases = baseClause != null ? new ArrayList<>() : Collections.emptyList();
          OCQualifiedName ocQualifiedName = OCQualifiedName.interned(qualifier, name);
          List<OCTypeParameterSymbol> templateParameters = context.getTemplateParameters().isEmpty() ? Collections.emptyList() : new ArrayList<>();
          List<OCTypeArgument> templateSpecialization = specialization != null ? new ArrayList<>() : null;
          final int classProps = isEnumClass ? OCStructSymbol.Property.IS_ENUM_CLASS.getMask() : 0;
          final int classAttrs = isFinal ? OCSymbolAttribute.FINAL.getMask() : 0;
          structSymbol = new OCStructSymbol(myVirtualFile, startOffset,
                                            context.getParentSymbol(),
                                            ocQualifiedName, Collections.emptyList(), kind, bases, templateParameters, templateSpecialization,
                                            new ArrayList<>(),
                                            new MostlySingularMultiMap<>(),
                                            structParentScope, context.getVisibility(),
                                            classProps, classAttrs, hasClassKeyword);


          
          prepareStruct(structNode, structSymbol, templateParameters, templateSpecialization, context, specialization, baseClause,
                        defaultVisibility, bases);

          // An anonymous struct also gets an unnamed field in its parent, holding the struct's
          // type.
          if (myAnonymous && structSymbol.getParent() != null && builder != null) {
            builder.process(new OCDeclaratorSymbolImpl(myVirtualFile, structSymbol.getComplexOffset(), structSymbol.getParent(),
                                                       OCQualifiedName.interned(null), Collections.emptyList(),
                                                       structSymbol.getType(), OCSymbolKind.STRUCT_FIELD,
                                                       null, structSymbol.getTemplateParameters(), structSymbol.getTemplateSpecialization(), 0, 0,
                                                       structSymbol.getScope(), null));
          }
        }

        if (tt != OCTokenTypes.LBRACE) {
          if (tt == OCElementTypes.CPP_USING_STATEMENT) {
            DeclarationContext<T> declarationContext = new DeclarationContext<>(null, null, structSymbol, curVisibility, null, myAssumeNonNullOn);
            processUsingStatement(child, structSymbol.getBuilder(), declarationContext);
          } else {
          final OCStructSymbol struct = structSymbol;
          // finally we can process all declarations inside the struct
          final Processor<OCSymbol> structBuilder = structSymbol.getBuilder();

          final OCSymbolKind myKind = kind;
          final boolean myIsEnumClass = isEnumClass;
          final OCSymbolKind memberKind = tt == OCElementTypes.FUNCTION_DEFINITION ? OCSymbolKind.FUNCTION_DECLARATION : contextType;
          final DeclarationContext<T> declarationContext = new DeclarationContext<>(
            memberKind,
            context.getParent(),
            !myAnonymous && (myKind != OCSymbolKind.ENUM || myIsEnumClass) ? structSymbol : structSymbol.getParent(),
            curVisibility,
            context.getLocalContext(), myAssumeNonNullOn
          );

          final Processor<OCSymbol> finalBuilder = builder;

          final OCType declarationType =
            processDeclaration(child, symbol -> acceptStructSymbol(myIsEnumClass, myKind, structBuilder, myAnonymous, struct, finalBuilder, symbol), declarationContext);

          if (declarationContext.isFriend() && declarationContext.isDeclarationWithoutDeclarators) {
            // A friend declaration with no declarators befriends its type only when the name has
            // no leading struct, class or similar keyword.
            if (OCSymbolReference.removeTypeToken(declarationType.getName()).typeToken == null)
              structSymbol.addBefriendedType(declarationType);
          }
          }
        }
      }
      else if (tt == OCTokenTypes.STRUCT_KEYWORD || tt == OCTokenTypes.CLASS_KEYWORD) {
        // Inside an enum, a following struct or class keyword marks a scoped enum rather than
        // changing the kind.
        if (kind != OCSymbolKind.ENUM) {
          kind = OCSymbolKind.STRUCT;
          if (tt == OCTokenTypes.CLASS_KEYWORD) {
            hasClassKeyword = true;
          }
          // Default member visibility follows the first keyword seen: public for struct, private
          // for class. An explicit access specifier seen earlier is kept.
          if (curVisibility == null) {
            defaultVisibility = tt == OCTokenTypes.STRUCT_KEYWORD ? OCVisibility.PUBLIC: OCVisibility.PRIVATE;
            curVisibility = defaultVisibility;
          }
        } else {       // when we process enum the tt is the same as here
          isEnumClass = true;
        }
      }
      else if (tt == OCTokenTypes.ENUM_KEYWORD){
        kind = OCSymbolKind.ENUM;
        contextType = OCSymbolKind.ENUM_CONST;
      }
      else if (tt == OCTokenTypes.UNION_KEYWORD) {
        kind = OCSymbolKind.UNION;
      }
      else if (tt == OCTokenTypes.IDENTIFIER) {
        name = nodeText(child);
        // The symbol offset moves to the name, so named structs are anchored at their identifier,
        // not at the keyword.
        startOffset = getComplexOffsetFromNode(child);
      }
      else if (OCTokenTypes.CPP_VISIBILITY_KEYWORDS.contains(tt)) {
        curVisibility = OCVisibility.getVisibilityFromElementType(tt);
      }
      else if (tt == OCElementTypes.REFERENCE_ELEMENT) {
        // reference
        for (T grChild : getChildren(child)) {
          IElementType gtt = type(grChild);
          if (gtt == OCTokenTypes.IDENTIFIER) {
            name = nodeText(grChild);
            startOffset = getComplexOffsetFromNode(grChild);
          }
        }
        final OCQualifiedName qualifiedName = processQualifiedName(child, null, context);
        qualifier = qualifiedName.getQualifier();
        if (qualifiedName instanceof OCQualifiedNameWithArguments) {
          nameWithArguments = (OCQualifiedNameWithArguments)qualifiedName;
          specialization = findNodeChild(child, OCElementTypes.TEMPLATE_ARGUMENT_LIST);
        }
      }
      else if (tt == OCElementTypes.CPP_BASE_CLAUSE_LIST) {
        baseClause = child;
      }
      else if (tt == OCElementTypes.TEMPLATE_ARGUMENT_LIST) {
        specialization = child;
      }
      else if (tt == OCElementTypes.ATTRIBUTES) {
        // New attributes are added straight into the context's own attribute list when it has one.
        if (attributeList != null) {
          attributeList.addAll(processAttributeList(child));
        }
        else {
          attributeList = processAttributeList(child);
        }
      }
      isFirst = false;
    }

    if (attributeList == null)
      attributeList = Collections.emptyList();

    if (structSymbol == null) {
      OCQualifiedName qualifiedName = nameWithArguments != null ? nameWithArguments : OCQualifiedName.interned(qualifier, name);
      List<Pair<OCType, OCVisibility>> bases = baseClause != null ? new ArrayList<>() : Collections.emptyList();
      List<OCTypeParameterSymbol> templateParameters = context.getTemplateParameters().isEmpty() ? Collections.emptyList() : new ArrayList<>();
      List<OCTypeArgument> templateSpecialization = specialization != null ? new ArrayList<>() : null;
      final int classProps = isEnumClass ? OCStructSymbol.Property.IS_ENUM_CLASS.getMask() : 0;
      // Body-less structs take their attributes from the context modifiers, while defined ones
      // take only the final flag.
      final int classAttrs = context.getModifiers();
      structSymbol = new OCStructSymbol(myVirtualFile, startOffset,
                                        context.getParentSymbol(),
                                        qualifiedName, attributeList, kind, bases,
                                        templateParameters, templateSpecialization, null, null,
                                        structParentScope,
                                        context.getVisibility(), classProps, classAttrs, hasClassKeyword);

      prepareStruct(structNode, structSymbol, templateParameters, templateSpecialization, context, specialization, baseClause,
                    defaultVisibility, bases);
    }
    else {
      // Attributes that appear after the body are merged into the struct created inside the loop.
      structSymbol.addAttributes(attributeList);
    }


    // A predeclaration is learned by name, as "kind name", together with its qualifier and
    // template arguments, so it resolves later. A defined struct is used directly as the base
    // type, keeping any const flag seen before it.
    if (structSymbol.isPredeclaration()) {
      typeBuilder.setLocalContext(context);
      typeBuilder.learn(OCTokenTypes.IDENTIFIER, kind.getNameLowercase() + " " + name, myVirtualFile, startOffset);
      typeBuilder.learnNamespaceQualifier(qualifier);
      if (nameWithArguments != null) {
        typeBuilder.learnTypeArguments(nameWithArguments.getArguments());
      }
    }
    else {
      final boolean isConst = typeBuilder.eraseWasConst();
      final OCStructType type = new OCStructType(Collections.singletonList(structSymbol), null, isConst, false);
      typeBuilder.learnBaseType(type);

      patchEnumConstants(type);
    }

    // Anonymous structs are not registered by name; they are reachable only through their
    // declarators or the unnamed field.
    if (name != null && structSymbol != null && builder != null) {
      builder.process(structSymbol);
    }
  }

  @Nullable
  private T findNodeChild(T node, IElementType elementType) {
    for (T child : getChildren(node)) {
      IElementType tt = type(child);
      if (tt == elementType) {
        return child;
      }
    }
    return null;
  }

  @Nullable
  private T findNodeChild(T node, TokenSet types) {
    for (T child : getChildren(node)) {
      IElementType tt = type(child);
      if (types.contains(tt)) {
        return child;
      }
    }
    return null;
  }

}
