package com.jetbrains.cidr.lang.symbols;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Processor;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.parser.OCElementTypes;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;
import com.jetbrains.cidr.lang.psi.OCCallable;
import com.jetbrains.cidr.lang.psi.OCElement;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.symbols.cpp.OCDeclaratorSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCDeclaratorSymbolImpl;
import com.jetbrains.cidr.lang.symbols.cpp.OCDeductionGuideSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCLocalFunctionSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedName;
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedNameImpl;
import com.jetbrains.cidr.lang.symbols.cpp.OCTypeParameterValueSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCExpressionSymbol;
import com.jetbrains.cidr.lang.symbols.expression.OCInitializerSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCInstanceVariableSymbolImpl;
import com.jetbrains.cidr.lang.types.OCAutoType;
import com.jetbrains.cidr.lang.types.OCFunctionType;
import com.jetbrains.cidr.lang.types.OCIntType;
import com.jetbrains.cidr.lang.types.OCPointerType;
import com.jetbrains.cidr.lang.types.OCReferenceType;
import com.jetbrains.cidr.lang.types.OCReferenceTypeBuilder;
import com.jetbrains.cidr.lang.types.OCStructType;
import com.jetbrains.cidr.lang.types.OCType;
import com.jetbrains.cidr.lang.types.OCTypeArgument;
import com.jetbrains.cidr.lang.types.OCTypeBuilder;
import com.jetbrains.cidr.lang.types.OCVoidType;
import com.jetbrains.cidr.lang.types.visitors.OCTypeParentSymbolSetter;
import com.jetbrains.cidr.lang.util.OCExceptionSpecificationInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.cidr.lang.parser.OCElementTypes.ARGUMENT_LIST;
import static com.jetbrains.cidr.lang.parser.OCElementTypes.ATTRIBUTES;
import static com.jetbrains.cidr.lang.parser.OCElementTypes.COMPOUND_INITIALIZER;
import static com.jetbrains.cidr.lang.parser.OCElementTypes.CPP_EXCEPTION_SPECIFICATION;
import static com.jetbrains.cidr.lang.parser.OCElementTypes.CPP_NAMESPACE_QUALIFIER;
import static com.jetbrains.cidr.lang.parser.OCElementTypes.CPP_NOEXCEPT_SPECIFIER;
import static com.jetbrains.cidr.lang.parser.OCElementTypes.CPP_QUALIFIED_POINTER;
import static com.jetbrains.cidr.lang.parser.OCElementTypes.EXPRESSIONS;
import static com.jetbrains.cidr.lang.parser.OCElementTypes.LITERAL_EXPRESSION;
import static com.jetbrains.cidr.lang.parser.OCElementTypes.PARAMETER_LIST;
import static com.jetbrains.cidr.lang.parser.OCElementTypes.TEMPLATE_ARGUMENT_LIST;
import static com.jetbrains.cidr.lang.parser.OCElementTypes.TYPE_ELEMENT;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.AND;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.ANDAND;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.BLOCK_KEYWORD;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.COLON2X;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.CONST_KEYWORD;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.DEFAULT_KEYWORD;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.DELETE_CPP_KEYWORD;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.DEREF;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.EQ;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.FINAL_CPP_KEYWORD;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.IDENTIFIER;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.LPAR;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.MUL;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.OPERATOR_CPP_KEYWORD;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.OVERRIDE_CPP_KEYWORD;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.RBRACKET;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.RPAR;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.STRING_LITERAL;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.TILDE;
import static com.jetbrains.cidr.lang.parser.OCTokenTypes.VOLATILE_KEYWORD;
import static com.jetbrains.cidr.lang.symbols.OCSymbolKind.PARAMETER;
import static com.jetbrains.cidr.lang.symbols.OCSymbolKind.TEMPLATE_VALUE_PARAMETER;
import static java.lang.Boolean.TRUE;

public class OCBuilderDriver<T> extends BuilderDriverBase<T, OCFile> {
  private static final List<String> IMPLICIT_BRIDGING_SINGLETON_LIST = Collections.singletonList("ImplicitBridging");

  protected boolean myImplicitBridgingOn;

  /**
   * Turns a declarator node into a symbol, handling its name, operator spelling, parameter lists,
   * specifiers and type.
   */
  @SuppressWarnings("ConstantConditions")
  private OCSymbol processDeclarator(@NotNull T declaratorNode,
                                     @NotNull OCTypeBuilder typeBuilder,
                                     @NotNull Processor<OCSymbol> builder,
                                     @NotNull DeclarationContext<T> context) {

    // Declarator-level modifiers are learned into a private copy, so they do not reach the shared
    // builder. The original builder is changed only when an unnamed typedef struct gets its name.
    final OCTypeBuilder originalTypeBuilder = typeBuilder;
    typeBuilder = typeBuilder.copy();
    long offset = getComplexOffsetFromNode(declaratorNode);

    String name = null;
    @Nullable OCQualifiedName qualifier = null;
    List<T> parameterLists = new ArrayList<>();
    List<String> attributeList = context.getAttributes();
    Boolean hasPointerLikeModifiers = null;
    boolean isDestructor = false;
    boolean isCppOperator = false;
    Boolean expectRParInOperator = null;
    boolean wasEq = false;
    boolean wasParameters = false;
    boolean wasDeref = false;
    boolean isConstFun = false;
    boolean isVolatileFun = false;
    boolean isLvalueFun = false;
    boolean isRvalueFun = false;
    boolean isFinal = false;
    boolean isOverride = false;
    boolean isUDL = false;
    boolean isNameOffsetFixed = false;
    boolean isFunctionReturningArray = false;

    String operatorName = "";
    OCType conversionOperatorType = null;

    T initializer = (T)context.getForCollection();
    boolean isForeachStatement = initializer != null;
    T trailingReturnType = null;

    T specialization = null;
    OCExceptionSpecificationInfo exceptionSpec = OCExceptionSpecificationInfo.createForNone();

    for (T child : getChildren(declaratorNode)) {
      final IElementType childType = type(child);
      // A leading '::' before any qualifier makes the name global.
      if (childType == COLON2X && qualifier == null) {
        qualifier = OCQualifiedName.GLOBAL;
      }

      if (childType == CPP_NAMESPACE_QUALIFIER) {
        qualifier = processQualifiedName(child, qualifier, context);
      }
      else if (isCppOperator && !wasParameters &&
               (OCTokenTypes.OVERLOADED_CPP_OPERATORS_ID_PARTS.contains(childType) ||
                childType == TYPE_ELEMENT && !wasDeref)) {

        // Word-like parts are joined with a space, so "operator" plus "new" becomes "operator
        // new". After a "" literal, no space is added, so "" and _km give operator""_km.
        if (OCTokenTypes.POSSIBLE_ID_NAMES.contains(childType) || childType == TYPE_ELEMENT || OCTokenTypes.KEYWORDS.contains(childType)) {
          if (!isUDL) {
            operatorName += " ";
          }

          if (childType == TYPE_ELEMENT) {
            conversionOperatorType = processTypeElement(child, createTypeBuilder(CLanguageKind.CPP, context), builder, context);
          }
        }
        else if (childType == LPAR && expectRParInOperator == null) {
          expectRParInOperator = Boolean.TRUE;
        }
        else if (childType == RPAR) {
          if (!Boolean.TRUE.equals(expectRParInOperator)) {
            continue;
          }
          expectRParInOperator = Boolean.FALSE;
        }

        if (childType == STRING_LITERAL) {
          isUDL = true;
          operatorName += "\"\"";
        }
        else {
          operatorName += nodeText(child);

          // The symbol offset points at the first token of the operator name, not at later tokens.
          if (!isNameOffsetFixed) {
            offset = OCSymbolOffsetUtil.adjust(offset, getComplexOffsetFromNode(child));
            isNameOffsetFixed = true;
          }
        }
      }
      else if ((childType == IDENTIFIER || childType == OPERATOR_CPP_KEYWORD) && !wasParameters) {
        isCppOperator = childType == OPERATOR_CPP_KEYWORD;
        if (!isCppOperator) {
          name = nodeText(child);
          offset = OCSymbolOffsetUtil.adjust(offset, getComplexOffsetFromNode(child));
        }
        // hasPointerLikeModifiers is tri-state: null means undecided, and the first decision wins.
        // Seeing the name first settles it to false. A * or qualified pointer inside parentheses
        // before the name, as in (*fp), settles it to true.
        if (hasPointerLikeModifiers == null) {
          hasPointerLikeModifiers = false;
        }
      }
      else if (childType == TILDE && !wasParameters) {
        isDestructor = true;
      }
      else if (childType == DEREF) {
        wasDeref = true;
      }
      else if (childType == PARAMETER_LIST) {
        // Every operator-name token precedes the parameter list, so the full name can be assembled
        // here.
        if (isCppOperator) {
          name = OPERATOR_CPP_KEYWORD.getName();
          name += operatorName;
        }
        wasParameters = true;
        // A pending K&R parameter list stands in for this node. It is cleared so that it is
        // consumed only once.
        if (context.myKRParamterList != null) {
          parameterLists.add(context.myKRParamterList);
          context.myKRParamterList = null;
        }
        else {
          parameterLists.add(child);
        }
      }
      else if (childType == ATTRIBUTES) {
        List<String> processedAttributes = processAttributeList(child);
        if (attributeList != null) {
          attributeList.addAll(processedAttributes);
        }
        else {
          attributeList = processedAttributes;
        }
        typeBuilder.learnAttributes(processedAttributes);
      }
      else if (childType == BLOCK_KEYWORD) {
        context.addModifier(OCSymbolAttribute.BLOCK_MODIFIABLE);
      }
      else if (childType == EQ) {
        wasEq = true;
      }
      else if (EXPRESSIONS.contains(childType) && (wasEq || childType == COMPOUND_INITIALIZER)) {
        initializer = child;
      }
      else if (childType == ARGUMENT_LIST) {
        initializer = child;
      }
      else if (childType == CONST_KEYWORD) {
        // In the branches for const, volatile, & and &&, the qualifier applies to the member
        // function only after the parameter list. Before it, the qualifier is part of the declared
        // type.
        if (wasParameters) {
          // C++ member function
          isConstFun = true;
        }
        else {
          // C pointer to const or C++ const (member) variable
          typeBuilder.learn(childType);
        }
      }
      else if (childType == VOLATILE_KEYWORD) {
        if (wasParameters) {
          // C++ member function
          isVolatileFun = true;
        }
        else {
          typeBuilder.learn(childType);
        }
      }
      else if (childType == AND) {
        if (wasParameters) {
          // C++ member function
          isLvalueFun = true;
        }
        else {
          typeBuilder.learn(childType);
        }
      }
      else if (childType == ANDAND) {
        if (wasParameters) {
          // C++ member function
          isRvalueFun = true;
        }
        else {
          typeBuilder.learn(childType);
        }
      }
      else if (EXPRESSIONS.contains(childType) && typeBuilder.isInsideBrackets()) {
        typeBuilder.learnArrayLengthSymbol(getExpressionSymbol(child, context));
      }
      else if (childType == CPP_QUALIFIED_POINTER) {
        for (T grChild : getChildren(child)) {
          if (type(grChild) == CPP_NAMESPACE_QUALIFIER) {
            typeBuilder.setPointerQualifier(processQualifiedName(grChild, null, context),
                                            myVirtualFile,
                                            getComplexOffsetFromNode(grChild));
          }
        }
        if (typeBuilder.isInsideParentheses() && hasPointerLikeModifiers == null) {
          hasPointerLikeModifiers = true;
        }
        typeBuilder.learn(MUL);
      }
      else if (childType == TEMPLATE_ARGUMENT_LIST) {
        specialization = child;
      }
      else if (childType == TYPE_ELEMENT) {
        trailingReturnType = child;
      }
      else if (childType == DEFAULT_KEYWORD) {
        context.addModifier(OCSymbolAttribute.DEFAULT);
      }
      else if (childType == CPP_NOEXCEPT_SPECIFIER) {
        // noexcept(expr) becomes a computed spec only when the operand yields a symbol. A bare
        // noexcept, or an operand that cannot be processed, gives basic noexcept.
        final T noexceptExprNode = findNodeChild(child, EXPRESSIONS);
        if (noexceptExprNode != null) {
          final OCExpressionSymbol operand = processExpression(noexceptExprNode, context);
          if (operand != null) {
            exceptionSpec = OCExceptionSpecificationInfo.createForComputedNoexcept(operand);
          }
          else {
            exceptionSpec = OCExceptionSpecificationInfo.createForBasicNoexcept();
          }
        }
        else {
          exceptionSpec = OCExceptionSpecificationInfo.createForBasicNoexcept();
        }
      }
      else if (childType == CPP_EXCEPTION_SPECIFICATION) {
        boolean inParens = false;
        boolean emptySpec = false;
        // After LPAR, whitespace and comments are skipped. If the next token is RPAR, this is an
        // empty throw(). Any other token means throw types are listed.
        for (T specToken : getChildren(child)) {
          final IElementType specTokenType = type(specToken);
          if (inParens) {
            if (RPAR == specTokenType) {
              emptySpec = true;
              break;
            }

            if (!OCTokenTypes.WHITE_SPACE_OR_COMMENT_BIT_SET.contains(specTokenType)) {
              break;
            }
          }
          else if (LPAR == specTokenType) {
            inParens = true;
          }
        }

        if (emptySpec) {
          exceptionSpec = OCExceptionSpecificationInfo.createForDynamicNone();
        }
        else {
          // the listed throw types are not parsed; a placeholder type stands for them
          final List<OCType> throwTypes = new ArrayList<>();
          throwTypes.add(OCIntType.INT);
          exceptionSpec = OCExceptionSpecificationInfo.createForDynamic(throwTypes);
        }
      }
      else if (childType == DELETE_CPP_KEYWORD) {
        context.addModifier(OCSymbolAttribute.DELETE);
      }
      else if (childType == FINAL_CPP_KEYWORD) {
        isFinal = true;
      }
      else if (childType == OVERRIDE_CPP_KEYWORD) {
        isOverride = true;
      }
      else {
        if (OCTokenTypes.FUNCTION_PTR_MODIFIERS.contains(childType) && typeBuilder.isInsideParentheses() &&
            hasPointerLikeModifiers == null) {
          hasPointerLikeModifiers = true;
        }
        else if (childType == RBRACKET && !parameterLists.isEmpty()) {
          isFunctionReturningArray = true;
        }
        typeBuilder.learn(childType);
      }
    }

    final List<List<OCType>> parameterTypes = new ArrayList<>(parameterLists.size());
    final List<List<OCDeclaratorSymbol>> parameterSymbols = new ArrayList<>(parameterLists.size());
    final List<List<String>> parameterNames = new ArrayList<>(parameterLists.size());

    OCType type = typeBuilder.getResult(!parameterLists.isEmpty());
    // A braced initializer, or a string literal on a C string, fixes the array length. The type is
    // fetched again because the length changes it.
    if (initializer != null &&
        (type(initializer) == COMPOUND_INITIALIZER || (type(initializer) == LITERAL_EXPRESSION) && type.isCString())) {
      typeBuilder.updateArrayLength(evaluateArrayLengths(initializer, type.isCString()));

      type = typeBuilder.getResult(!parameterLists.isEmpty());
    }
    if (typeBuilder.wasAuto()) {
      // A structured binding takes its initializer from the context, but a range-for keeps the
      // collection as the initializer.
      if (context.isStructuredBindingDeclaration && !isForeachStatement) {
          initializer = context.myStructuredBindingInitializer;
      }

      if (initializer != null) {
        if (context.isStructuredBindingDeclaration) {
          type = createStructuredBindingType(initializer, typeBuilder.isConst(), typeBuilder.isVolatile(), isForeachStatement, context);
        }
        else {
          type = createAutoType(initializer, type, context);
        }
      }
    }

    // Each parameter list wraps the type built so far in one more function layer. The first list
    // becomes the innermost layer. Only the outermost layer gets pointer handling, and not when
    // the declarator returns an array. The per-list type and name lists are still empty here; the
    // loop at the end of the method fills them.
    for (int i = 0; i < parameterLists.size(); i++) {
      //noinspection Convert2Diamond
      parameterNames.add(new ArrayList<String>());
      parameterTypes.add(new ArrayList<OCType>());
      //noinspection MismatchedQueryAndUpdateOfCollection
      List<OCDeclaratorSymbol> list = new ArrayList<>();
      parameterSymbols.add(list);

      final boolean createPointers = i == parameterLists.size() - 1 && !isFunctionReturningArray;
      type = typeBuilder.createFunction(type, parameterTypes.get(i), parameterNames.get(i), createPointers,
                                        isConstFun, isVolatileFun, isLvalueFun, isRvalueFun, exceptionSpec);
    }
    // Parameters of reference type are flagged. Array parameters are adjusted by
    // OCFunctionType.convertArrayParameterType.
    if (context.getDeclaratorType() == PARAMETER) {
      if (type instanceof OCReferenceType) {
        final OCReferenceType referenceType = ((OCReferenceType)type);
        referenceType.setFunctionParameterType(true);
      }
      type = OCFunctionType.convertArrayParameterType(type);
    }

    // The shared singleton is used only when there is no list to extend. Nothing below adds to
    // attributeList after this point.
    if (myImplicitBridgingOn) {
      if (attributeList == null) {
        attributeList = IMPLICIT_BRIDGING_SINGLETON_LIST;
      }
      else {
        attributeList.add("ImplicitBridging");
      }
    }

    // From here on, attributeList is never null.
    if (attributeList == null) {
      attributeList = Collections.emptyList();
    }

    // A typedef of an unnamed struct names the struct after the typedef. The original builder
    // learns the named type, so later declarators in the same declaration see it.
    if (typeBuilder.isTypedef() && type instanceof OCStructType) {
      List<OCStructSymbol> structs = ((OCStructType)type).getStructs();
      if (structs.size() == 1) {
        OCStructSymbol structSymbol = structs.get(0);
        if (structSymbol.isUnnamed()) {
          type = new OCStructType(structSymbol, name);
          originalTypeBuilder.learnBaseType(type);
        }

        structSymbol.addAttributes(attributeList);
      }
    }

    // A '~' with no name that follows is not treated as a destructor.
    if (isDestructor) {
      if (name == null) {
        isDestructor = false;
      }
      else {
        name = "~" + name;
      }
    }

    final OCSymbolKind contextDeclType = context.getDeclaratorType();
    final Object parent = context.getParent();
    final OCVisibility visibility = context.getVisibility();
    final OCSymbolWithQualifiedName container = context.getParentSymbol();

    // A parameter declared with function type decays to a pointer to that function.
    if (type instanceof OCFunctionType && context.getDeclaratorType() == PARAMETER) {
      type = OCPointerType.to(type);
    }

    // constexpr implies a const type.
    if (context.isConstexpr()) {
      type = type.cloneWithConstModifier(project);
    }
    OCSymbol result;
    // The declarator becomes an instance variable only inside a class symbol with a known
    // visibility.
    if (parent instanceof OCClassSymbol && visibility != null) {
      result = new OCInstanceVariableSymbolImpl(myVirtualFile, offset, name, attributeList,
                                                (OCClassSymbol)parent, type, visibility, null);
    }
    else {
      final OCQualifiedName qualifiedName = OCQualifiedName.interned(qualifier, name);
      List<OCTypeArgument> templateSpecialization = null;
      List<OCTypeParameterSymbol> templateParameters;
      if (!context.getTemplateParameters().isEmpty()) {
        templateParameters = new ArrayList<>();
      }
      else {
        templateParameters = Collections.emptyList();
      }

      // A function symbol is made only for a real function declarator: it must have parameters and
      // a function type, must not be a typedef, and must not be pointer-like. void (*fp)(int)
      // stays a variable.
      if (!TRUE.equals(hasPointerLikeModifiers) && !parameterLists.isEmpty() && !typeBuilder.isTypedef() &&
          type instanceof OCFunctionType) {
        int funProps = 0;
        // For a virtual function, an initializer marks it pure, except with = default or = delete.
        if (context.isVirtual() && initializer != null &&
            !context.hasModifier(OCSymbolAttribute.DEFAULT) && !context.hasModifier(OCSymbolAttribute.DELETE)) {
          funProps |= OCFunctionSymbol.Property.IS_PURE_VIRTUAL.getMask();
        }

        if (context.isTemplateSymbol()) {
          funProps |= OCFunctionSymbol.Property.IS_TEMPLATE.getMask();
        }

        if (conversionOperatorType != null) {
          funProps |= OCFunctionSymbol.Property.IS_CONVERSION_OPERATOR.getMask();
        }

        if (isCppOperator) {
          funProps |= OCFunctionSymbol.Property.IS_OPERATOR.getMask();
        }
        if (isUDL) {
          funProps |= OCFunctionSymbol.Property.IS_UDL.getMask();
        }

        int funAttrs = context.getModifiers();

        if (isFinal) funAttrs |= OCSymbolAttribute.FINAL.getMask();
        if (isOverride) funAttrs |= OCSymbolAttribute.OVERRIDE.getMask();

        // Both constructors and destructors count here. A constructor is found by a name equal to
        // the last qualifier (Foo::Foo) or to the enclosing struct. A typeless declaration inside
        // a struct that is neither an operator nor a conversion also counts.
        final boolean isDestructorOrConstructor = isDestructor ||
                                                  qualifier != null && name != null && name.equals(qualifier.getName()) ||
                                                  container instanceof OCStructSymbol && name != null && name.equals(container.getName()) ||
                                                  container instanceof OCStructSymbol && context.isDeclarationWithoutType && !isCppOperator && conversionOperatorType == null;

        OCSymbolKind kind;
        if (isDestructorOrConstructor) {
          kind = contextDeclType == OCSymbolKind.FUNCTION_DECLARATION ? OCSymbolKind.CPP_CONSTRUCTOR_DECLARATION :
                 OCSymbolKind.CPP_CONSTRUCTOR_PREDECLARATION;
        }
        else {
          kind = contextDeclType == OCSymbolKind.FUNCTION_DECLARATION ? contextDeclType : OCSymbolKind.FUNCTION_PREDECLARATION;
        }

        ComplexTextRange scope = getTextRange(parent);
        // Index 0 always exists here, because this branch requires a non-empty parameterLists.
        final List<OCDeclaratorSymbol> firstParamSymbols = parameterSymbols.get(0);
        final List<OCType> firstParamTypes = parameterTypes.get(0);
        final List<String> firstParamNames = parameterNames.get(0);

        if (specialization != null) {
          templateSpecialization = new ArrayList<>();
        }

        // A function declared inside a callable is a local function scoped to its parent's range.
        if (parent instanceof OCElement && PsiTreeUtil.getContextOfType((OCElement)parent, OCCallable.class) != null) {
          result = new OCLocalFunctionSymbol(myVirtualFile, offset, container, qualifiedName,
                                             templateParameters, templateSpecialization, funProps, funAttrs,
                                             attributeList, (OCFunctionType)type, firstParamSymbols, kind, scope);
        }
        else {
          if (context.isTemplateValueParameter()) {
            final OCExpressionSymbol initializerSymbol = initializer == null ? null : processExpression(initializer, context);
            result = new OCTypeParameterValueSymbol(myVirtualFile, offset, container, qualifiedName, initializerSymbol,
                                                    Collections.emptyList(), type, TEMPLATE_VALUE_PARAMETER, templateParameters,
                                                    templateSpecialization, 0, funAttrs, scope, visibility);
          }
          else if (context.isDeductionGuide){
            result = new OCDeductionGuideSymbol(myVirtualFile, offset, container, name, templateParameters, firstParamSymbols);
          }
          else {
            result = new OCFunctionSymbol(myVirtualFile, offset, container, qualifiedName, templateParameters, templateSpecialization,
                                          funProps, funAttrs, attributeList, (OCFunctionType)type, firstParamSymbols, kind, visibility);
          }
        }
        // Specialization arguments need the finished symbol as their parent. They fill the list
        // already handed to the symbol.
        if (specialization != null) {
          final DeclarationContext declarationContext =
            createDeclarationContext(context.getCurrentDeclaration(), (OCSymbolWithQualifiedName)result);
          declarationContext.setInsideTemplateArguments(true);
          declarationContext.setSpecialization(true);
          processTemplateArgumentList(specialization, templateSpecialization, declarationContext);
        }

        final DeclarationContext innerContext =
          createDeclarationContext(context.getCurrentDeclaration(), (OCSymbolWithQualifiedName)result);
        innerContext.setLocalContext(context.getLocalContext());
        // templateParameters is an ArrayList whenever this loop runs, because a non-empty template
        // parameter list created it above. The cast is therefore sound.
        for (T params : context.getTemplateParameters()) {
          processTemplateParameterList(params, templateParameters, innerContext);
          ((ArrayList<OCTypeParameterSymbol>)templateParameters).trimToSize();
        }

        typeBuilder.setLocalContext(innerContext);
        // References collected while parsing the declaration are re-anchored to the new function
        // symbol.
        for (Pair<OCSymbolReference, Long> pair : context.getReferencesInDeclaration()) {
          if (pair.first instanceof OCSymbolReference.GlobalReference) {
            ((OCSymbolReference.GlobalReference)pair.first).setSymbolContext((OCSymbolWithQualifiedName)result, pair.second);
          }
        }

        // The trailing return type is learned into the same builder, so the later getResult()
        // picks it up.
        if (trailingReturnType != null) {
          processTypeElement(trailingReturnType, typeBuilder, builder, innerContext);
        }

        if (result instanceof OCDeductionGuideSymbol && context.myDeductionGuideTypeElement != null) {
          processTypeElement(context.myDeductionGuideTypeElement, typeBuilder, builder, innerContext);
          ((OCDeductionGuideSymbol)result).setGuidedType(typeBuilder.getResult());
        }

        final OCType returnType;
        // With template parameters, the return type, the conversion target and the qualifier are
        // re-parented to this symbol, so template parameter references resolve against it.
        if (templateParameters.isEmpty()) {
          returnType = typeBuilder.getResult();
        }
        else {
          final OCTypeParentSymbolSetter setter = new OCTypeParentSymbolSetter((OCSymbolWithQualifiedName)result);

          returnType = typeBuilder.getResult().accept(setter);

          if (conversionOperatorType != null) {
            conversionOperatorType = conversionOperatorType.accept(setter);
          }

          ((OCSymbolWithQualifiedNameImpl)result).setQualifier(setter.replaceQualifiedName(qualifier));
        }

        // A constexpr function's return type is wrapped as an auto type unless it is auto already.
        if (result instanceof OCFunctionSymbol && context.isConstexpr() && !(returnType instanceof OCAutoType)) {
          type =
            new OCAutoType(null, null, returnType, true, false);
        } else {
          type = returnType;
        }

        OCFunctionType funType = (OCFunctionType)typeBuilder.createFunction(type, firstParamTypes,
                                                                            firstParamNames, false,
                                                                            isConstFun, isVolatileFun, isLvalueFun, isRvalueFun,
                                                                            exceptionSpec);
        // A destructor returns void. An in-class constructor returns its struct. An out-of-class
        // Foo::Foo returns a reference type built from the qualifier, and that reference is
        // recorded in the context.
        if (isDestructorOrConstructor) {
          if (isDestructor) {
            funType = new OCFunctionType(OCVoidType.instance(), firstParamTypes, firstParamNames);
          }
          else if (container instanceof OCStructSymbol && name != null && name.equals(container.getName())) {
            funType = new OCFunctionType(new OCStructType((OCStructSymbol)container),
                                         firstParamTypes, firstParamNames);
          }
          else {
            OCReferenceType referenceType = new OCReferenceTypeBuilder(qualifier, container, myVirtualFile,
                                                                       getComplexOffsetFromNode(declaratorNode), false, false, false).build();
            context.addSymbolReference(
              Pair.create(referenceType.getReference(myLanguageKind.isObjC()), getComplexOffsetFromNode(declaratorNode)));
            funType = new OCFunctionType(referenceType, firstParamTypes, firstParamNames);
          }
        }

        // A conversion operator returns its target type.
        if (conversionOperatorType != null) {
          funType = new OCFunctionType(conversionOperatorType,
                                       firstParamTypes, firstParamNames, isConstFun, isVolatileFun, isLvalueFun, isRvalueFun,
                                       OCExceptionSpecificationInfo.createForNone());
        }

        if (result instanceof OCFunctionSymbol) {
          ((OCFunctionSymbol)result).setType(funType);
        }
        else if (result instanceof OCDeclaratorSymbolImpl) {
          ((OCDeclaratorSymbolImpl)result).setType(funType);
        }
      }
      else {
        OCSymbolKind declType = null;
        // A typedef wins. Otherwise the listed context kinds pass through unchanged.
        if (typeBuilder.isTypedef()) {
          declType = OCSymbolKind.TYPEDEF;
        }
        else if (contextDeclType != null) {
          switch (contextDeclType) {
            case ENUM_CONST:
            case STRUCT_FIELD:
            case PARAMETER:
            case CATCH_EXCEPTION_VARIABLE:
            case GLOBAL_VARIABLE_PREDECLARATION:
            case TEMPLATE_VALUE_PARAMETER:
              declType = contextDeclType;
              break;
          }
        }
        // With no parent, a declarator with no initializer is a global predeclaration unless it is
        // a structured binding. With a parent, it is a local variable.
        if (declType == null) {
          declType = parent == null ? (initializer == null && !context.isStructuredBindingDeclaration
                                       ? OCSymbolKind.GLOBAL_VARIABLE_PREDECLARATION
                                       : OCSymbolKind.GLOBAL_VARIABLE)
                                    : OCSymbolKind.LOCAL_VARIABLE;
        }
        ComplexTextRange scope = getTextRange(parent);

        // Unlike the function branch, template parameters here are processed before the symbol
        // exists, using the outer context.
        for (T params : context.getTemplateParameters()) {
          processTemplateParameterList(params, templateParameters, context);
          ((ArrayList<OCTypeParameterSymbol>)templateParameters).trimToSize();
        }

        if (specialization != null) {
          templateSpecialization = new ArrayList<>();
        }

        int props = 0;
        int attrs = context.getModifiers();
        if (typeBuilder.isConst()) {
          attrs |= OCSymbolAttribute.CONST.getMask();
        }
        if (context.isLambdaInitCapture()) {
          props |= OCDeclaratorSymbol.Property.IS_DECLARED_IN_LAMBDA_CAPTURE.getMask();
        }

        if (context.isTemplateValueParameter()) {
          final OCExpressionSymbol initializerSymbol = initializer == null ? null : processExpression(initializer, context);
          result = new OCTypeParameterValueSymbol(myVirtualFile, offset, container, qualifiedName, initializerSymbol,
                                                  Collections.emptyList(), type, TEMPLATE_VALUE_PARAMETER, templateParameters,
                                                  templateSpecialization, props, attrs, scope, visibility);
        }
        else {
          final OCInitializerSymbol initializerSymbol = initializer == null ? null : processInitializer(initializer, context);
          result = new OCDeclaratorSymbolImpl(myVirtualFile, offset, container, qualifiedName, attributeList, type, declType,
                                              initializerSymbol, templateParameters,
                                              templateSpecialization, props, attrs, scope, visibility);
        }

        if (specialization != null) {
          final DeclarationContext declarationContext = createDeclarationContext((OCSymbolWithQualifiedName)result);
          declarationContext.setInsideTemplateArguments(true);
          declarationContext.setSpecialization(true);
          processTemplateArgumentList(specialization, templateSpecialization, declarationContext);
        }

        // A variable template's type is re-parented to the new symbol.
        if (!templateParameters.isEmpty()) {
          final OCTypeParentSymbolSetter setter = new OCTypeParentSymbolSetter((OCSymbolWithQualifiedName)result);

          type = type.accept(setter);
          ((OCDeclaratorSymbolImpl)result).setType(type);
        }

        // For a typedef, references whose context is a struct are moved to the typedef symbol.
        if (result.getKind() == OCSymbolKind.TYPEDEF) {
          for (Pair<OCSymbolReference, Long> pair : context.getReferencesInDeclaration()) {
            if (pair.first instanceof OCSymbolReference.GlobalReference && ((OCSymbolReference.GlobalReference)pair.first).getSymbolContext() instanceof OCStructSymbol) {
              ((OCSymbolReference.GlobalReference)pair.first).setSymbolContext((OCSymbolWithQualifiedName)result, pair.second);
            }
          }
        }
      }
    }

    for (int i = 0; i < parameterLists.size(); i++) {
      final ArrayList<OCDeclaratorSymbol> symbols = (ArrayList<OCDeclaratorSymbol>)parameterSymbols.get(i);
      final ArrayList<OCType> types = (ArrayList<OCType>)parameterTypes.get(i);
      final List<String> names = parameterNames.get(i);
      // List i is filled from parameter-list node size-1-i. With two lists, lists 0 and 1 are
      // filled from nodes 1 and 0. With a single list both indices are 0.
      final T node = parameterLists.get(parameterLists.size() - i - 1);

      // Each parameter list gets a fresh context that carries only the assume-nonnull flag. Its
      // parent symbol is the result when that has a qualified name; otherwise it is the container.
      final DeclarationContext<T> innerContext = new DeclarationContext<>();
      innerContext.setAssumeNonNull(context.isAssumeNonNull());
      innerContext.parent = node;
      innerContext.myParentSymbol = result instanceof OCSymbolWithQualifiedName ? (OCSymbolWithQualifiedName)result : container;
      processParameterList(node, symbols, types, innerContext, names);
      symbols.trimToSize();
      types.trimToSize();
    }
    // The builder receives the symbol only after all parameter lists are filled.
    builder.process(result);
    return result;
  }
}
