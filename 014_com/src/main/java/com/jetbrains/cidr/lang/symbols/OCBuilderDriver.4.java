package com.jetbrains.cidr.lang.symbols;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.Processor;
import com.intellij.util.containers.MostlySingularMultiMap;
import com.jetbrains.cidr.lang.parser.OCElementTypes;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.symbols.cpp.OCDeclaratorSymbolImpl;
import com.jetbrains.cidr.lang.symbols.cpp.OCNamespaceSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;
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

/**
 * Walks tree nodes of type T and turns type and struct declarations into symbols and types.
 * Unchecked raw-list casts are used in prepareStruct and in the member list of a struct with a
 * body.
 */
@SuppressWarnings("unchecked")
public class OCBuilderDriver<T> extends BuilderDriverBase<T, OCFile> {
    /**
     * Passed into every member and using-statement context created for a struct body.
     */
    protected boolean myAssumeNonNullOn = false;

    /**
     * Feeds the children of a type element into typeBuilder, in order. The qualifiers gathered
     * along the way are always passed to createFunction with the resulting type.
     */
    public OCType processTypeElement(@NotNull final T typeElement,
                                     @NotNull final OCTypeBuilder typeBuilder,
                                     @Nullable Processor<OCSymbol> builder,
                                     @NotNull DeclarationContext<T> context) {
        List<OCType> parameterTypes = null;
        List<String> parameterNames = null;
        boolean wasTypeOf = false;
        boolean first = true;
        boolean wasParameters = false;
        boolean isConstFun = false;
        boolean isVolatileFun = false;
        boolean isLvalueFun = false;
        boolean isRvalueFun = false;

        for (T child : getChildren(typeElement)) {
            IElementType tt = type(child);
            // A parenthesis is skipped only when it is the very first child. The flag is cleared
            // after every child.
            if (first && tt == OCTokenTypes.LPAR) {
                first = false;
                continue;
            }
            if (
                    tt == OCElementTypes.STRUCT ||
                            tt == OCElementTypes.ENUM ||
                            tt == OCElementTypes.UNION
            ) {
                processStruct(child, typeBuilder, builder, context);
            }
            else if (tt == OCElementTypes.REFERENCE_ELEMENT) {
                processReference(child, typeBuilder, context);
            }
            else if (tt == OCElementTypes.PARAMETER_LIST) {
                // A later parameter list replaces the types and names from an earlier one.
                wasParameters = true;
                parameterTypes = new ArrayList<>();
                parameterNames = new ArrayList<>();
                processParameterList(child, null, parameterTypes, context, parameterNames);
            }
            else if (tt == OCTokenTypes.BLOCK_KEYWORD) {
                context.addModifier(OCSymbolAttribute.BLOCK_MODIFIABLE);
            }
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
                // Once a parameter list has been seen, const, volatile, & and && qualify the
                // function itself. Before it they are part of the type.
                if (wasParameters) {
                    isConstFun = true;
                } else {
                    typeBuilder.learn(tt);
                }
            }
            else if (tt == OCTokenTypes.VOLATILE_KEYWORD) {
                if (wasParameters) {
                    isVolatileFun = true;
                } else {
                    typeBuilder.learn(tt);
                }
            }
            else if (tt == OCTokenTypes.AND) {
                if (wasParameters) {
                    isLvalueFun = true;
                } else {
                    typeBuilder.learn(tt);
                }
            }
            else if (tt == OCTokenTypes.ANDAND) {
                if (wasParameters) {
                    isRvalueFun = true;
                } else {
                    typeBuilder.learn(tt);
                }
            }
            else if (tt == OCTokenTypes.TYPEOF_KEYWORD || tt == OCTokenTypes.DECLTYPE_CPP_KEYWORD) {
                // After typeof or decltype, the next expression supplies the base type, and its
                // surrounding parentheses are not passed to the builder.
                wasTypeOf = true;
            }
            else if (tt == OCTokenTypes.IDENTIFIER) {
                typeBuilder.learn(tt, nodeText(child), myVirtualFile, getComplexOffsetFromNode(child));
            }
            else if ((OCElementTypes.EXPRESSIONS.contains(tt)) && wasTypeOf) {
                typeBuilder.learnBaseType(createAutoType(child, null, context));
            }
            else if ((OCElementTypes.EXPRESSIONS.contains(tt)) && typeBuilder.isInsideBrackets()) {
                typeBuilder.learnArrayLengthSymbol(getExpressionSymbol(child, context));
            }
            else if (tt == OCElementTypes.CPP_QUALIFIED_POINTER) {
                for (T grChild : getChildren(child)) {
                    if (type(grChild) == OCElementTypes.CPP_NAMESPACE_QUALIFIER) {
                        typeBuilder.setPointerQualifier(
                                processQualifiedName(grChild, null, context),
                                myVirtualFile,
                                getComplexOffsetFromNode(grChild)
                        );
                    }
                }
                typeBuilder.learn(OCTokenTypes.MUL);
            }
            else {
                if (!wasTypeOf
                        || (tt != OCTokenTypes.LPAR && tt != OCTokenTypes.RPAR)) {
                    typeBuilder.learn(tt);
                }
            }
            first = false;
        }
        // The flag tells the builder whether a parameter list appeared. It is false if no list was
        // seen.
        final OCType returnType = typeBuilder.getResult(parameterTypes != null);
        return typeBuilder.createFunction(returnType, parameterTypes, parameterNames,
                                          true, isConstFun, isVolatileFun, isLvalueFun, isRvalueFun,
                                          OCExceptionSpecificationInfo.createForNone());
    }

    /**
     * Builds a struct, enum or union symbol from its node, and gives the builder either the struct
     * type or a by-name reference when it is only predeclared.
     */
    public void processStruct(@NotNull T structNode,
                              @NotNull final OCTypeBuilder typeBuilder,
                              @Nullable Processor<OCSymbol> builder,
                              @NotNull DeclarationContext<T> context)
    {
        T baseClause = null;
        T specialization = null;
        OCStructSymbol structSymbol = null;
        String name = null;
        OCQualifiedName qualifier = null;
        OCQualifiedNameWithArguments nameWithArguments = null;
        OCSymbolKind kind = OCSymbolKind.STRUCT;
        OCSymbolKind contextType = OCSymbolKind.STRUCT_FIELD;
        List<String> attributeList = context.getAttributes();
        boolean isEnumClass = false;
        boolean isFinal = false;
        boolean isFirst = false;
        long startOffset = getComplexOffsetFromNode(structNode);
        Object structParent = context.getParent();
        ComplexTextRange structParentScope = getTextRange(structParent);
        OCVisibility curVisibility = null;
        OCVisibility defaultVisibility = null;
        for (final T child : getChildren(structNode)) {
            final IElementType tt = type(child);
            if (tt == OCTokenTypes.COLON2X && isFirst) {
                qualifier = OCQualifiedName.GLOBAL;
            }
            else if (tt == OCElementTypes.CPP_NAMESPACE_QUALIFIER) {
                // Each component of the qualifier becomes a container symbol. Components with
                // template arguments become struct symbols marked IS_QUALIFIED_CONTAINER, and the
                // rest become namespace symbols. Each one is nested in the one before it.
                for (Pair<String, List<OCTypeArgument>> pair : processQualifiedName(child, qualifier, context).flattenWithArguments()) {
                    final OCNamespaceSymbol namespaceSymbol;
                    if (pair.second != null) {
                        namespaceSymbol = new OCStructSymbol(
                                myVirtualFile,
                                startOffset,
                                context.getParentSymbol(),
                                OCQualifiedName.interned(pair.first),
                                Collections.emptyList(),
                                kind,
                                Collections.emptyList(),
                                Collections.emptyList(),
                                pair.second,
                                null,
                                null,
                                structParentScope,
                                context.getVisibility(),
                                OCStructSymbol.Property.IS_QUALIFIED_CONTAINER.getMask(),
                                0
                        );
                    } else {
                        namespaceSymbol = new OCNamespaceSymbol(myVirtualFile, startOffset, context.getParentSymbol(), OCQualifiedName.interned(pair.first),
                                                                Collections.emptyList(), null, null, null, false, false, true);
                    }
                    // The template parameters are read before the context is replaced, so they
                    // still reach the struct declared inside the new container.
                    final List<T> templateParameters = context.getTemplateParameters();
                    context = createDeclarationContext(namespaceSymbol);
                    context.getTemplateParameters().addAll(templateParameters);
                    if (builder != null) {
                        builder.process(namespaceSymbol);
                    }
                    // From here on, symbols go into the innermost container instead of the
                    // caller's builder. That includes the struct itself at the end of this method.
                    builder = namespaceSymbol.getBuilder();
                }
            }
            else if (tt == OCTokenTypes.FINAL_CPP_KEYWORD) {
                isFinal = true;
            }
            else if (tt == OCTokenTypes.LBRACE || tt == OCElementTypes.CPP_USING_STATEMENT ||
                    OCElementTypes.CPP_DECLARATIONS.contains(tt)) {
                boolean myAnonymous = context.isDeclarationWithoutDeclarators && name == null && kind.isStructLike();
                // The symbol is created at the first body token so that members have an owner. A
                // base clause or specialization has to come before this point to be included.
                if (structSymbol == null) {
                    List<Pair<OCType, OCVisibility>> bases = baseClause != null ? new ArrayList<>() : Collections.emptyList();
                    OCQualifiedName commonQualifiedName = OCQualifiedName.interned(qualifier, name);
                    List<OCTypeParameterSymbol> templateParameters =
                            context.getTemplateParameters().isEmpty() ? Collections.emptyList() : new ArrayList<>();
                    List<OCTypeArgument> templateSpecialization = specialization != null ? new ArrayList<>() : null;
                    int classProps = (isEnumClass ? OCStructSymbol.Property.IS_ENUM_CLASS.getMask() : 0);
                    int classAttrs = (isFinal ? OCSymbolAttribute.FINAL.getMask() : 0);

                    structSymbol = new OCStructSymbol(
                                        myVirtualFile, startOffset, context.getParentSymbol(), commonQualifiedName,
                                        Collections.emptyList(),
                                        kind, bases, templateParameters, templateSpecialization, new ArrayList(),
                                        new MostlySingularMultiMap<>(),
                                        structParentScope, context.getVisibility(), classProps, classAttrs
                    );
                    prepareStruct(structNode, structSymbol, templateParameters, templateSpecialization,
                            context, specialization, baseClause, defaultVisibility, bases);
                    // An anonymous struct is announced to the outer builder as an unnamed
                    // STRUCT_FIELD declarator of its type. The named-struct report at the end
                    // skips it because its name is null.
                    if (myAnonymous && structSymbol.getParent() != null && builder != null) {
                        builder.process(new OCDeclaratorSymbolImpl(
                        myVirtualFile, structSymbol.getComplexOffset(), structSymbol.getParent(),
                        OCQualifiedName.interned(null), Collections.emptyList(),
                        structSymbol.getType(), OCSymbolKind.STRUCT_FIELD, null, structSymbol.getTemplateParameters(),
                        structSymbol.getTemplateSpecialization(), 0, 0, structSymbol.getScope(),
                        null));
                    }
                }
                if (tt != OCTokenTypes.LBRACE) {
                    if (tt == OCElementTypes.CPP_USING_STATEMENT) {
                        DeclarationContext<T> declarationContext = new DeclarationContext<>(
                            null, null, structSymbol, curVisibility, null, myAssumeNonNullOn
                        );
                        processUsingStatement(child, structSymbol.getBuilder(), declarationContext);
                    } else {
                        final OCStructSymbol struct = structSymbol;
                        final Processor<OCSymbol> structBuilder = structSymbol.getBuilder();
                        final OCSymbolKind myKind = kind;
                        final boolean myIsEnumClass = isEnumClass;
                        final OCSymbolKind memberKind;
                        OCSymbolKind calculatedKind = contextType;
                        // A function definition inside the body is a function declaration. Every
                        // other member takes the context kind: struct field, or enum constant once
                        // enum was seen.
                        if (tt == OCElementTypes.FUNCTION_DEFINITION) {
                            calculatedKind = OCSymbolKind.FUNCTION_DECLARATION;
                        }
                        memberKind = calculatedKind;
                        final DeclarationContext<T> declarationContext = new DeclarationContext<>(
                                memberKind,
                                context.getParent(),
                                myAnonymous || (myKind == OCSymbolKind.ENUM && !myIsEnumClass) ? structSymbol.getParent() : structSymbol,
                                curVisibility,
                                context.getLocalContext()
                                , myAssumeNonNullOn
                        );
                        // builder is reassigned by the qualifier branch, so the lambda gets a
                        // fixed copy.
                        final Processor<OCSymbol> finalBuilder = builder;
                        final OCType declarationType = processDeclaration(child,
                                symbol -> _lambda$processStruct$3(myIsEnumClass, myKind, structBuilder, myAnonymous,
                                        struct, finalBuilder, symbol),
                                declarationContext);
                        // A friend declaration with no declarators, whose type name has no type
                        // token, records that type as befriended.
                        if (declarationContext.isFriend()
                            && declarationContext.isDeclarationWithoutDeclarators
                            && OCSymbolReference.removeTypeToken(declarationType.getName()).typeToken == null) {
                            structSymbol.addBefriendedType(declarationType);
                        }
                    }
                }
            }
            else if (tt == OCTokenTypes.STRUCT_KEYWORD || tt == OCTokenTypes.CLASS_KEYWORD) {
                // A struct or class keyword seen after enum marks a scoped enum. Otherwise the
                // first keyword sets the default visibility: public for struct, private for class.
                if (kind != OCSymbolKind.ENUM) {
                    kind = OCSymbolKind.STRUCT;
                    if (curVisibility == null) {
                        defaultVisibility = curVisibility = tt == OCTokenTypes.STRUCT_KEYWORD ? OCVisibility.PUBLIC : OCVisibility.PRIVATE;
                    }
                } else {
                    isEnumClass = true;
                }
            }
            else if (tt == OCTokenTypes.ENUM_KEYWORD) {
                kind = OCSymbolKind.ENUM;
                contextType = OCSymbolKind.ENUM_CONST;
            } else if (tt == OCTokenTypes.UNION_KEYWORD) {
                kind = OCSymbolKind.UNION;
            } else if (tt == OCTokenTypes.IDENTIFIER) {
                // The symbol's offset moves from the struct keyword to its name.
                name = nodeText(child);
                startOffset = getComplexOffsetFromNode(child);
            } else if (OCTokenTypes.CPP_VISIBILITY_KEYWORDS.contains(tt)) {
                curVisibility = OCVisibility.getVisibilityFromElementType(tt);
            }
            else if (tt == OCElementTypes.REFERENCE_ELEMENT) {
                // A qualified name is split into qualifier and plain name. Template arguments on
                // it mark a specialization, whose argument list is taken from the reference.
                OCQualifiedName qualifiedName = processQualifiedName(child, null, context);
                name = qualifiedName.getName();
                startOffset = getComplexOffsetFromNode(child);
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
                // Attributes are appended in place to the context's own list when it has one.
                if (attributeList != null) {
                    attributeList.addAll(processAttributeList(child));
                } else {
                    attributeList = processAttributeList(child);
                }
            }
            isFirst = false;
        }
        if (attributeList == null) {
            attributeList = Collections.emptyList();
        }
        // No body token was seen, so the symbol is built here. Unlike the body path, it takes the
        // gathered attributes and the context modifiers directly, and its member containers are
        // null.
        if (structSymbol == null) {
            // nameWithArguments is preferred so that the template arguments stay part of the name.
            OCQualifiedName qualifiedName = nameWithArguments != null ? nameWithArguments : OCQualifiedName.interned(qualifier, name);
            List<Pair<OCType, OCVisibility>> bases = baseClause != null ? new ArrayList<>() : Collections.emptyList();
            List<OCTypeParameterSymbol> templateParameters =
                    context.getTemplateParameters().isEmpty() ? Collections.emptyList() : new ArrayList<>();
            List<OCTypeArgument> templateSpecialization = specialization != null ? new ArrayList<>() : null;
            int classProps = (isEnumClass ? OCStructSymbol.Property.IS_ENUM_CLASS.getMask() : 0);
            int classAttrs = context.getModifiers();
            structSymbol = new OCStructSymbol(
                 myVirtualFile, startOffset, context.getParentSymbol(), qualifiedName,
                 attributeList,
                 kind, bases, templateParameters, templateSpecialization, null, null,
                 structParentScope, context.getVisibility(), classProps, classAttrs
            );
            prepareStruct(structNode, structSymbol, templateParameters, templateSpecialization,
                    context, specialization, baseClause, defaultVisibility, bases);
        } else {
            // With a body, attributes are added only now, so ones that follow the body are
            // included.
            structSymbol.addAttributes(attributeList);
        }
        // A predeclared struct is referred to by text: its kind's lowercase name, a space, then
        // its name, together with its qualifier and any template arguments.
        if (structSymbol.isPredeclaration()) {
            typeBuilder.setLocalContext(context);
            typeBuilder.learn(OCTokenTypes.IDENTIFIER, kind.getNameLowercase() + " " + name, myVirtualFile, startOffset);
            typeBuilder.learnNamespaceQualifier(qualifier);
            if (nameWithArguments != null)
                typeBuilder.learnTypeArguments(nameWithArguments.getArguments());
        } else {
            // The const flag the builder had gathered is consumed here and moved onto the struct
            // type.
            boolean isConst = typeBuilder.eraseWasConst();
            final OCStructType type = new OCStructType(Collections.singletonList(structSymbol), null, isConst, false);
            typeBuilder.learnBaseType(type);
            patchEnumConstants(type);
        }
        // Only named structs are reported. Anonymous ones were reported as a declarator at the
        // point of their body.
        if (name != null && structSymbol != null && builder != null) {
            builder.process(structSymbol);
        }
    }

    /**
     * Returns the first direct child of the given type, or null if there is none.
     */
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

    @Nullable
    private ComplexTextRange getScope(@NotNull T declarator, Object parent) {
        ComplexTextRange declaratorRange = getTextRange(declarator);
        ComplexTextRange parentRange = getTextRange(parent);
        if (declaratorRange != null && parentRange != null) {
            return new ComplexTextRange(declaratorRange.getEndOffset(), parentRange.getEndOffset());
        } else {
            return null;
        }
    }

    /**
     * The order is specialization arguments, then base clause, then template parameter lists. The
     * specialization is read in a context flagged as inside template arguments and as a
     * specialization.
     */
    private void prepareStruct(@NotNull T structNode, OCStructSymbol structSymbol,
                               List<OCTypeParameterSymbol> templateParameters, List<OCTypeArgument> templateSpecialization,
                               DeclarationContext<T> context, T specialization, T baseClause, OCVisibility defaultVisibility,
                               List<Pair<OCType, OCVisibility>> bases) {
        if (specialization != null) {
            final DeclarationContext<T> declarationContext = createDeclarationContext(structNode, structSymbol);
            declarationContext.setInsideTemplateArguments(true);
            declarationContext.setSpecialization(true);
            processTemplateArgumentList(specialization, templateSpecialization, declarationContext);
        }
        processStructBaseClause(baseClause, structSymbol, defaultVisibility, bases, context);
        for (T params : context.getTemplateParameters()) {
            processTemplateParameterList(params, templateParameters,
                    createDeclarationContext(context.getCurrentDeclaration(), structSymbol));
            ((ArrayList)templateParameters).trimToSize();
        }
    }
}
