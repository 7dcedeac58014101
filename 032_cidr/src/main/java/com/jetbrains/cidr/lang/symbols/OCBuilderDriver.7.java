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
import com.jetbrains.cidr.lang.types.OCArrayType;
import com.jetbrains.cidr.lang.types.OCAutoType;
import com.jetbrains.cidr.lang.types.OCFunctionType;
import com.jetbrains.cidr.lang.types.OCPointerType;
import com.jetbrains.cidr.lang.types.OCReferenceType;
import com.jetbrains.cidr.lang.types.OCReferenceTypeBuilder;
import com.jetbrains.cidr.lang.types.OCStructType;
import com.jetbrains.cidr.lang.types.OCType;
import com.jetbrains.cidr.lang.types.OCTypeArgument;
import com.jetbrains.cidr.lang.types.OCTypeBuilder;
import com.jetbrains.cidr.lang.types.OCTypeUtils;
import com.jetbrains.cidr.lang.types.OCVoidType;
import com.jetbrains.cidr.lang.types.visitors.OCTypeParentSymbolSetter;
import com.jetbrains.cidr.lang.util.OCExceptionSpecificationInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OCBuilderDriver<T> extends BuilderDriverBase<T> {

  private static final List<String> IMPLICIT_BRIDGING_SINGLETON_LIST = Collections.singletonList("ImplicitBridging");
  protected boolean myImplicitBridgingOn;

  private OCSymbol processDeclarator(@NotNull T declaratorNode,
                                     @NotNull OCTypeBuilder typeBuilder,
                                     @NotNull Processor<OCSymbol> builder,
                                     @NotNull DeclarationContext<T> context) {
    final OCTypeBuilder originalTypeBuilder = typeBuilder;
    // The caller's builder is copied so declarator-specific modifiers (pointers, arrays, const
    // after the name) do not leak into sibling declarators of the same declaration;
    // originalTypeBuilder is kept only to push back a renamed unnamed struct for typedefs.
    typeBuilder = typeBuilder.copy();
    long offset = getComplexOffsetFromNode(declaratorNode);
    String name = null;
    OCQualifiedName qualifier = null;
    final List<T> parameterLists = new ArrayList<T>();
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
    T initializer = context.getForCollection();
    final boolean isForeachStatement = (initializer != null);
    T trailingReturnType = null;
    T specialization = null;
    OCExceptionSpecificationInfo ESI = OCExceptionSpecificationInfo.createForNone();

    for (T child : getChildren(declaratorNode)) {
      IElementType tokenType = type(child);
      // A leading :: before any namespace qualifier marks the name as globally qualified; later
      // qualifiers are chained onto it.
      if (tokenType == OCTokenTypes.COLON2X && qualifier == null) {
        qualifier = OCQualifiedName.GLOBAL;
      }
      if (tokenType == OCElementTypes.CPP_NAMESPACE_QUALIFIER) {
        qualifier = processQualifiedName(child, qualifier, context);
      }
      else if (isCppOperator &&
               !wasParameters &&
               (OCTokenTypes.OVERLOADED_CPP_OPERATORS_ID_PARTS.contains(tokenType) ||
                tokenType == OCElementTypes.TYPE_ELEMENT && !wasDeref)) {
        if (!OCTokenTypes.POSSIBLE_ID_NAMES.contains(tokenType) &&
            tokenType != OCElementTypes.TYPE_ELEMENT &&
            !OCTokenTypes.KEYWORDS.contains(tokenType)) {
          // Only the first LPAR opens the call operator's parentheses; an RPAR not matching it is
          // skipped so it does not get appended to the name.
          if (tokenType == OCTokenTypes.LPAR && expectRParInOperator == null) {
            expectRParInOperator = Boolean.TRUE;
          }
          else if (tokenType == OCTokenTypes.RPAR) {
            if (!Boolean.TRUE.equals(expectRParInOperator)) {
              continue;
            }
            expectRParInOperator = Boolean.FALSE;
          }
        }
        else {
          if (!isUDL) {
            operatorName += " ";
          }
          if (tokenType == OCElementTypes.TYPE_ELEMENT) {
            final OCTypeBuilder typeBuilderOfOperatorsCpp =
              createTypeBuilder(CLanguageKind.CPP, context);
            conversionOperatorType = processTypeElement(child, typeBuilderOfOperatorsCpp, builder, context);
          }
        }
        // A string literal after operator marks a user-defined literal; it is appended as "" with
        // no leading space, and the suffix identifier that follows is also appended without a
        // space.
        if (tokenType == OCTokenTypes.STRING_LITERAL) {
          isUDL = true;
          operatorName += "\"\"";
          continue;
        }
        operatorName += nodeText(child);
        // The symbol offset is moved only once, to the first token of the operator name.
        if (!isNameOffsetFixed) {
          offset = OCSymbolOffsetUtil.adjust(offset, getComplexOffsetFromNode(child));
          isNameOffsetFixed = true;
        }
      }
      else if ((tokenType == OCTokenTypes.IDENTIFIER || tokenType == OCTokenTypes.OPERATOR_CPP_KEYWORD) && !wasParameters) {
        isCppOperator = tokenType == OCTokenTypes.OPERATOR_CPP_KEYWORD;
        if (!isCppOperator) {
          name = nodeText(child);
          offset = OCSymbolOffsetUtil.adjust(offset, getComplexOffsetFromNode(child));
        }
        // A name seen before any pointer-in-parentheses fixes hasPointerLikeModifiers to false, so
        // later parentheses cannot turn a function declarator into a pointer-to-function.
        if (hasPointerLikeModifiers == null) {
          hasPointerLikeModifiers = false;
        }
      }
      else if (tokenType == OCTokenTypes.TILDE && !wasParameters) {
        isDestructor = true;
      }
      else if (tokenType == OCTokenTypes.DEREF) {
        wasDeref = true;
      }
      else if (tokenType == OCElementTypes.PARAMETER_LIST) {
        if (isCppOperator) {
          name = OCTokenTypes.OPERATOR_CPP_KEYWORD.getName();
          name = name + operatorName;
        }
        wasParameters = true;
        // A K&R-style parameter list recorded on the context replaces the syntactic one and is
        // consumed so it applies to one declarator only.
        if (context.myKRParameterList != null) {
          parameterLists.add(context.myKRParameterList);
          context.myKRParameterList = null;
        }
        else {
          parameterLists.add(child);
        }
      }
      else if (tokenType == OCElementTypes.ATTRIBUTES) {
        final List<String> processedAttributes = processAttributeList(child);
        // Attributes found on the declarator are merged into the context's list when one exists,
        // so the same list object may be shared and grown.
        if (attributeList != null) {
          attributeList.addAll(processedAttributes);
        }
        else {
          attributeList = processedAttributes;
        }
        typeBuilder.learnAttributes(processedAttributes);
      }
      else if (tokenType == OCTokenTypes.BLOCK_KEYWORD) {
        context.addModifier(OCSymbolAttribute.BLOCK_MODIFIABLE);
      }
      else if (tokenType == OCTokenTypes.EQ) {
        wasEq = true;
      }
      else if (OCElementTypes.EXPRESSIONS.contains(tokenType) && (wasEq || tokenType == OCElementTypes.COMPOUND_INITIALIZER)) {
        initializer = child;
      }
      else if (tokenType == OCElementTypes.ARGUMENT_LIST) {
        initializer = child;
      }
      else if (tokenType == OCTokenTypes.CONST_KEYWORD) {
        // const, volatile, & and && after the parameter list qualify the member function itself;
        // before it they belong to the declared type.
        if (wasParameters) {
          isConstFun = true;
        }
        else {
          typeBuilder.learn(tokenType);
        }
      }
      else if (tokenType == OCTokenTypes.VOLATILE_KEYWORD) {
        if (wasParameters) {
          isVolatileFun = true;
        }
        else {
          typeBuilder.learn(tokenType);
        }
      }
      else if (tokenType == OCTokenTypes.AND) {
        if (wasParameters) {
          isLvalueFun = true;
        }
        else {
          typeBuilder.learn(tokenType);
        }
      }
      else if (tokenType == OCTokenTypes.ANDAND) {
        if (wasParameters) {
          isRvalueFun = true;
        }
        else {
          typeBuilder.learn(tokenType);
        }
      }
      else if (OCElementTypes.EXPRESSIONS.contains(tokenType) &&
               typeBuilder.isInsideBrackets()) {
        typeBuilder.learnArrayLengthSymbol(getExpressionSymbol(child, context));
      }
      else if (tokenType == OCElementTypes.CPP_QUALIFIED_POINTER) {
        for (T grChild : getChildren(child)) {
          if (type(grChild) == OCElementTypes.CPP_NAMESPACE_QUALIFIER) {
            typeBuilder.setPointerQualifier(processQualifiedName(grChild, null, context),
                                            myVirtualFile, getComplexOffsetFromNode(grChild));
          }
        }
        // A qualified pointer inside parentheses, like int (C::*p)(), makes this a pointer to
        // member rather than a function declaration.
        if (typeBuilder.isInsideParentheses() && hasPointerLikeModifiers == null) {
          hasPointerLikeModifiers = true;
        }
        // a qualified pointer is learned as a plain pointer
        typeBuilder.learn(OCTokenTypes.MUL);
      }
      else if (tokenType == OCElementTypes.TEMPLATE_ARGUMENT_LIST) {
        specialization = child;
      }
      else if (tokenType == OCElementTypes.TYPE_ELEMENT) {
        trailingReturnType = child;
      }
      else if (tokenType == OCTokenTypes.DEFAULT_KEYWORD) {
        context.addModifier(OCSymbolAttribute.DEFAULT);
      }
      else if (tokenType == OCElementTypes.CPP_NOEXCEPT_SPECIFIER) {
        T noexceptExprNode = findNodeChild(child, OCElementTypes.EXPRESSIONS);
        if (noexceptExprNode != null) {
          OCExpressionSymbol exceptionExpression = processExpression(noexceptExprNode, context);
          if (exceptionExpression != null) {
            ESI = OCExceptionSpecificationInfo.createForComputedNoexcept(exceptionExpression);
          }
          else {
            ESI = OCExceptionSpecificationInfo.createForBasicNoexcept();
          }
        }
        else {
          ESI = OCExceptionSpecificationInfo.createForBasicNoexcept();
        }
      }
      else if (tokenType == OCElementTypes.CPP_EXPLICIT_SPECIFIER) {
        T explicitExprNode = findNodeChild(child, OCElementTypes.EXPRESSIONS);
        if (explicitExprNode != null) {
          processExpression(explicitExprNode, context);
        }
      }
      else if (tokenType == OCElementTypes.CPP_EXCEPTION_SPECIFICATION) {
        // For throw(...) specifications, types are collected until the closing parenthesis; an
        // empty throw() yields the dynamic-none form, and any unexpected token stops the scan.
        boolean inParens = false;
        boolean emptySpec = false;
        List<OCType> throwTypes = new ArrayList<OCType>();
        for (T specToken : getChildren(child)) {
          IElementType specTokenType = type(specToken);
          if (!inParens) {
            if (OCTokenTypes.LPAR == specTokenType) {
              inParens = true;
            }
          }
          else if (OCTokenTypes.RPAR == specTokenType) {
            emptySpec = throwTypes.isEmpty();
            break;
          }
          else if (specTokenType == OCElementTypes.TYPE_ELEMENT) {
            final OCTypeBuilder throwTypeBuilder = createTypeBuilder(context);
            final OCType type = processTypeElement(specToken, throwTypeBuilder, builder, context);
            throwTypes.add(type);
          }
          else if (!OCTokenTypes.WHITE_SPACE_OR_COMMENT_BIT_SET.contains(specTokenType) &&
                   specTokenType != OCTokenTypes.COMMA) {
            break;
          }
        }
        if (emptySpec) {
          ESI = OCExceptionSpecificationInfo.createForDynamicNone();
        }
        else {
          ESI = OCExceptionSpecificationInfo.createForDynamic(throwTypes);
        }
      }
      else if (tokenType == OCTokenTypes.DELETE_CPP_KEYWORD) {
        context.addModifier(OCSymbolAttribute.DELETE);
      }
      else if (tokenType == OCTokenTypes.FINAL_CPP_KEYWORD) {
        isFinal = true;
      }
      else if (tokenType == OCTokenTypes.OVERRIDE_CPP_KEYWORD) {
        isOverride = true;
      }
      else {
        // A pointer modifier inside parentheses before any name, as in m(int (*p)), makes the
        // declarator a pointer rather than a function.
        if (OCTokenTypes.FUNCTION_PTR_MODIFIERS.contains(tokenType) && typeBuilder.isInsideParentheses() && hasPointerLikeModifiers == null) {
          //m(int (*p), ) -> really a pointer modifier
          hasPointerLikeModifiers = true;
        }
        else if (tokenType == OCTokenTypes.RBRACKET &&
                 !parameterLists.isEmpty()) {
          //int (*m)()[0] -> really a function returning an array
          isFunctionReturningArray = true;
        }
        typeBuilder.learn(tokenType);
      }
    }
    final List<List<OCType>> parameterTypes = new ArrayList<List<OCType>>(parameterLists.size());
    final List<List<OCDeclaratorSymbol>> parameterSymbols = new ArrayList<List<OCDeclaratorSymbol>>(parameterLists.size());
    final List<List<String>> parameterNames = new ArrayList<List<String>>(parameterLists.size());
    // The argument tells the builder whether parameter lists follow, so the type built here is the
    // return or element type rather than the final declarator type.
    OCType type = typeBuilder.getResult(!parameterLists.isEmpty());
    // An array's missing length is recovered from its initializer: a braced list gives its element
    // count, and a string literal for a C-string type gives its character length; the result is
    // rebuilt afterwards so the new length is reflected.
    if (initializer != null && (type(initializer) == OCElementTypes.COMPOUND_INITIALIZER || type(initializer) == OCElementTypes.LITERAL_EXPRESSION && type.isCString())) {
      typeBuilder.updateArrayLength(evaluateArrayLengths(initializer, type.isCString()));
      type = typeBuilder.getResult(!parameterLists.isEmpty());
    }
    // auto is resolved from the initializer only after array lengths are known; structured
    // bindings take the initializer stored on the context unless this is a range-for, where the
    // collection already serves as the initializer.
    if (typeBuilder.wasAuto()) {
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
    for (int i = 0; i < parameterLists.size(); i++) {
      parameterNames.add(new ArrayList<String>());
      parameterTypes.add(new ArrayList<OCType>());
      parameterSymbols.add(new ArrayList<OCDeclaratorSymbol>());
      // Only the innermost-built (last) function layer may absorb pending pointer modifiers, and
      // not when the declarator is a function returning an array, as in int (*m)()[0], where the
      // trailing brackets must stay on the return type.
      boolean createPointers = i == parameterLists.size() - 1 && !isFunctionReturningArray;
      type = typeBuilder.createFunction(type, parameterTypes.get(i), parameterNames.get(i),
                                        createPointers, isConstFun, isVolatileFun, isLvalueFun, isRvalueFun, ESI);
    }

    // Function parameters adjust reference flags and decay array types to pointers, following C
    // parameter rules.
    if (context.getDeclaratorType() == OCSymbolKind.PARAMETER) {
      if (type instanceof OCReferenceType) {
        OCReferenceType referenceType = ((OCReferenceType)type);
        referenceType.setFunctionParameterType(true);
      }
      type = OCFunctionType.convertArrayParameterType(type);
    }
    // With implicit bridging on, the shared singleton list is used only when no list existed;
    // otherwise the marker is appended to the existing list.
    if (myImplicitBridgingOn) {
      if (attributeList == null) {
        attributeList = IMPLICIT_BRIDGING_SINGLETON_LIST;
      }
      else {
        attributeList.add("ImplicitBridging");
      }
    }
    if (attributeList == null) {
      attributeList = Collections.emptyList();
    }
    // typedef struct { ... } Name gives an unnamed struct the typedef name, and the renamed type
    // is fed back to the original builder so later declarators of the same declaration see it.
    if (typeBuilder.isTypedef() && type instanceof OCStructType) {
      final List<OCStructSymbol> structs = ((OCStructType)type).getStructs();
      if (structs.size() == 1) {
        final OCStructSymbol structSymbol = structs.get(0);
        if (structSymbol.isUnnamed()) {
          type = new OCStructType(structSymbol, name);
          originalTypeBuilder.learnBaseType(type);
        }
        structSymbol.addAttributes(attributeList);
      }
    }
    // A tilde with no following name is not treated as a destructor.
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
    final boolean isConstexpr = context.hasModifier(OCSymbolAttribute.CONSTEXPR);
    // A function type declared as a parameter is adjusted to a pointer to function.
    if (type instanceof OCFunctionType && context.getDeclaratorType() == OCSymbolKind.PARAMETER) {
      type = OCPointerType.to(type);
    }
    if (context.isConstexpr()) {
      type = type.cloneWithConstModifier(project);
    }
    final OCSymbol result;
    if (parent instanceof OCClassSymbol && visibility != null) {
      OCClassSymbol parentClass = (OCClassSymbol)parent;
      result = new OCInstanceVariableSymbolImpl(myVirtualFile, offset, name, attributeList, parentClass, type, visibility, null);
    }
    else {
      OCQualifiedName qualifiedName = OCQualifiedName.interned(qualifier, name);
      List<OCTypeParameterSymbol> templateParameters;
      List<OCTypeArgument> templateSpecialization = null;
      if (!context.getTemplateParameters().isEmpty()) {
        templateParameters = new ArrayList<OCTypeParameterSymbol>();
      }
      else {
        templateParameters = Collections.emptyList();
      }
      // A function symbol is created only when there are parameter lists, no pointer modifier made
      // it a function pointer, it is not a typedef, and the built type is really a function type.
      if (!Boolean.TRUE.equals(hasPointerLikeModifiers) && !parameterLists.isEmpty() && !typeBuilder.isTypedef() && type instanceof OCFunctionType) {
        int funProps = 0;
        // A virtual function with an initializer (= 0) is pure, unless the initializer is =
        // default or = delete.
        if (context.isVirtual() && initializer != null &&
            !context.hasModifier(OCSymbolAttribute.DEFAULT) && !context.hasModifier(OCSymbolAttribute.DELETE)) {
          funProps |= OCFunctionSymbol.Property.IS_PURE_VIRTUAL.getMask();
        }
        if (context.isTemplateSymbol()) funProps |= OCFunctionSymbol.Property.IS_TEMPLATE.getMask();
        if (conversionOperatorType != null) funProps |= OCFunctionSymbol.Property.IS_CONVERSION_OPERATOR.getMask();
        if (isCppOperator) funProps |= OCFunctionSymbol.Property.IS_OPERATOR.getMask();
        if (isUDL) funProps |= OCFunctionSymbol.Property.IS_UDL.getMask();
        int funAttrs = context.getModifiers();
        if (isFinal) funAttrs |= OCSymbolAttribute.FINAL.getMask();
        if (isOverride) funAttrs |= OCSymbolAttribute.OVERRIDE.getMask();

        // destructors get the same symbol kinds as constructors
        final boolean isDestructorOrConstructor
          = isDestructor || qualifier != null && name != null && name.equals(qualifier.getName()) ||
            container instanceof OCStructSymbol && name != null && name.equals(container.getName()) ||
            container instanceof OCStructSymbol && context.isDeclarationWithoutType && !isCppOperator && conversionOperatorType == null;
        final OCSymbolKind kind;
        if (isDestructorOrConstructor) {
          kind = contextDeclType == OCSymbolKind.FUNCTION_DECLARATION
                 ? OCSymbolKind.CPP_CONSTRUCTOR_DECLARATION
                 : OCSymbolKind.CPP_CONSTRUCTOR_PREDECLARATION;
        }
        else {
          kind =
            contextDeclType == OCSymbolKind.FUNCTION_DECLARATION ? contextDeclType : OCSymbolKind.FUNCTION_PREDECLARATION;
        }
        final ComplexTextRange scope = getComplexTextRange(parent);
        // Only the first parameter list describes the function's own parameters; further lists
        // belong to returned function types.
        List<OCDeclaratorSymbol> firstParamSymbols = parameterSymbols.get(0);
        List<OCType> firstParamTypes = parameterTypes.get(0);
        List<String> firstParamNames = parameterNames.get(0);
        List<Object> defaultValues = OCTypeUtils.getDefaultValues(isConstexpr, firstParamSymbols);
        if (specialization != null) {
          //template specialization
          templateSpecialization = new ArrayList<OCTypeArgument>();
        }
        if (parent instanceof OCElement && PsiTreeUtil.getContextOfType((OCElement)parent, OCCallable.class) != null) {
          result = new OCLocalFunctionSymbol(
            myVirtualFile, offset, container, qualifiedName,
            templateParameters, templateSpecialization, funProps, funAttrs, attributeList, 
            (OCFunctionType)type, defaultValues, kind, scope);
        }
        else if (context.isTemplateValueParameter()) {
          final OCExpressionSymbol initializerSymbol =
            (initializer != null ? processExpression(initializer, context) : null);
          result = new OCTypeParameterValueSymbol(myVirtualFile,
                                                  offset,
                                                  container,
                                                  qualifiedName,
                                                  initializerSymbol,
                                                  Collections.emptyList(),
                                                  type,
                                                  OCSymbolKind.TEMPLATE_VALUE_PARAMETER,
                                                  templateParameters,
                                                  templateSpecialization,
                                                  0,
                                                  funAttrs,
                                                  scope,
                                                  visibility);
        } else if (context.isDeductionGuide) {
          result = new OCDeductionGuideSymbol(myVirtualFile,
                                                  offset,
                                                  container,
                                                  name,
                                                  templateParameters,
                                                  firstParamSymbols);

        }
        else {
          result = new OCFunctionSymbol(
            myVirtualFile, offset, container, qualifiedName, 
            templateParameters, templateSpecialization, funProps, funAttrs, attributeList, 
            (OCFunctionType)type, defaultValues, kind, visibility);
        }
        if (specialization != null) {
          // Template specialization arguments are processed after the result exists so they can
          // use it as their parent symbol.
          final DeclarationContext<T> declarationContext = createDeclarationContext(context.getCurrentDeclaration(), (OCSymbolWithQualifiedName)result);
          declarationContext.setInsideTemplateArguments(true);
          declarationContext.setSpecialization(true);
          processTemplateArgumentList(specialization, templateSpecialization, builder, declarationContext);
        }
        final DeclarationContext<T> innerContext = createDeclarationContext(context.getCurrentDeclaration(), (OCSymbolWithQualifiedName)result);
        innerContext.setLocalContext(context.getLocalContext());
        for (T params : context.getTemplateParameters()) {
          processTemplateParameterList(params, templateParameters, innerContext);
          ((ArrayList)templateParameters).trimToSize();
        }
        typeBuilder.setLocalContext(innerContext);
        // transfer the references
        for (Pair<OCSymbolReference, Long> pair : context.getReferencesInDeclaration()) {
          if (pair.first instanceof OCSymbolReference.GlobalReference) {
            ((OCSymbolReference.GlobalReference)pair.first).setSymbolContext((OCSymbolWithQualifiedName)result, pair.second);
          }
        }
        if (trailingReturnType != null) {
          processTypeElement(trailingReturnType, typeBuilder, builder, innerContext);
        }
        if (result instanceof OCDeductionGuideSymbol && context.myDeductionGuideTypeElement != null) {
          processTypeElement(context.myDeductionGuideTypeElement, typeBuilder, builder, innerContext);
          ((OCDeductionGuideSymbol)result).setGuidedType(typeBuilder.getResult());
        }
        OCType returnType;
        if (templateParameters.isEmpty()) {
          returnType = typeBuilder.getResult();
        }
        else {
          // With template parameters, the return type, conversion type and qualifier are rewritten
          // to point at the new symbol as their template parent.
          final OCTypeParentSymbolSetter setter = new OCTypeParentSymbolSetter((OCSymbolWithQualifiedName)result);
          returnType = typeBuilder.getResult().accept(setter);
          
          if (conversionOperatorType != null) {
            conversionOperatorType = conversionOperatorType.accept(setter);
          }
          ((OCSymbolWithQualifiedNameImpl)result).setQualifier(setter.replaceQualifiedName(qualifier));
        }

        // A constexpr function's return type is wrapped in an auto type unless it is already one.
        if (result instanceof OCFunctionSymbol && context.isConstexpr() &&
            !(returnType instanceof OCAutoType)) {
          returnType = new OCAutoType(null, null, returnType, true, false);
        }

        OCFunctionType funType = (OCFunctionType)typeBuilder.createFunction(
          returnType, firstParamTypes,
          firstParamNames, false,
          isConstFun, isVolatileFun, isLvalueFun, isRvalueFun, ESI
        );


        // Constructor and destructor return types are replaced: void for destructors, the struct
        // for in-class constructors, and for out-of-class constructors a reference to the
        // qualifier, whose reference is registered on the context.
        if (isDestructorOrConstructor) {
          if (isDestructor) {
            //result type for destructor should be void
            funType = new OCFunctionType(OCVoidType.instance(), firstParamTypes, firstParamNames, ESI);
          }
          else if (container instanceof OCStructSymbol && name != null && name.equals(container.getName())) {
            //result type for constructor should be that struct type
            funType = new OCFunctionType(new OCStructType((OCStructSymbol)container), firstParamTypes, firstParamNames, ESI);
          }
          else {
            final OCReferenceType referenceType =
              new OCReferenceTypeBuilder(qualifier, container, myVirtualFile, getComplexOffsetFromNode(declaratorNode),
                                         false, false, false)
                .build();
            context.addSymbolReference(Pair.create(referenceType.getReference(myLanguageKind.isObjC()), getComplexOffsetFromNode(declaratorNode)));
            funType = new OCFunctionType(referenceType, firstParamTypes, firstParamNames, ESI);
          }
        }

        // A conversion operator returns its conversion type, overriding the type computed from the
        // return type.
        if (conversionOperatorType != null) {
          funType = new OCFunctionType(conversionOperatorType, firstParamTypes, firstParamNames,
                                       isConstFun, isVolatileFun, isLvalueFun, isRvalueFun, ESI);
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
        if (declType == null) {
          // Without a specific kind, declarators with a parent are locals; top-level ones are
          // predeclarations unless they have an initializer or are structured bindings.
          declType = parent != null 
                     ? OCSymbolKind.LOCAL_VARIABLE 
                     : initializer == null && !context.isStructuredBindingDeclaration ? OCSymbolKind.GLOBAL_VARIABLE_PREDECLARATION : OCSymbolKind.GLOBAL_VARIABLE;
        }
        final ComplexTextRange scope = getComplexTextRange(parent);
        for (T params : context.getTemplateParameters()) {
          processTemplateParameterList(params, templateParameters, context);
          ((ArrayList)templateParameters).trimToSize();
        }
        if (specialization != null) {
          templateSpecialization = new ArrayList<OCTypeArgument>();
        }
        int props = 0;
        int attrs = context.getModifiers();
        if (typeBuilder.isConst()) {
          attrs |= OCSymbolAttribute.CONST.getMask();
        }
        if (context.isLambdaInitCapture()) {
          props |= OCDeclaratorSymbol.Property.IS_DECLARED_IN_LAMBDA_CAPTURE.getMask();
        }
        final boolean isArrayInitializer = context.isArrayInitializer();
        // The array-initializer flag is set for this declarator's initializer and restored right
        // after, so nested declarators see their own state.
        context.setArrayInitializer(type instanceof OCArrayType);
        if (context.isTemplateValueParameter()) {
          final OCExpressionSymbol initializerSymbol =
            (initializer != null ? processExpression(initializer, context) : null);
          result = new OCTypeParameterValueSymbol(myVirtualFile,
                                                  offset,
                                                  container,
                                                  qualifiedName,
                                                  initializerSymbol,
                                                  Collections.emptyList(),
                                                  type,
                                                  OCSymbolKind.TEMPLATE_VALUE_PARAMETER,
                                                  templateParameters,
                                                  templateSpecialization,
                                                  props,
                                                  attrs,
                                                  scope,
                                                  visibility);
        }
        else {
          final OCInitializerSymbol initializerSymbol =
            (initializer != null ? processInitializer(initializer, context) : null);
          // For parameters, the attribute bits are replaced by the parameter index and flagged as
          // such, dropping any modifier bits gathered above.
          if (context.getParameterIndex() != -1) {
            props = OCDeclaratorSymbol.Property.IS_ENCODED_PARAM_INDEX.getMask();
            attrs = context.getParameterIndex();
          }
          result = new OCDeclaratorSymbolImpl(myVirtualFile,
                                              offset,
                                              container,
                                              qualifiedName,
                                              attributeList,
                                              type,
                                              declType,
                                              initializerSymbol,
                                              templateParameters,
                                              templateSpecialization,
                                              props,
                                              attrs,
                                              scope,
                                              visibility);
        }
        context.setArrayInitializer(isArrayInitializer);
        if (specialization != null) {
          final DeclarationContext<T> declarationContext = createDeclarationContext((OCSymbolWithQualifiedName)result);
          declarationContext.setInsideTemplateArguments(true);
          declarationContext.setSpecialization(true);
          processTemplateArgumentList(specialization, templateSpecialization, builder, declarationContext);
        }
        if (!templateParameters.isEmpty()) {
          final OCTypeParentSymbolSetter setter = new OCTypeParentSymbolSetter((OCSymbolWithQualifiedName)result);
          type = type.accept(setter);
          ((OCDeclaratorSymbolImpl)result).setType(type);
        }
        // For typedefs, references whose context was an anonymous struct are rebound to the
        // typedef symbol.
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
      ArrayList<OCDeclaratorSymbol> symbols = (ArrayList<OCDeclaratorSymbol>)parameterSymbols.get(i);
      ArrayList<OCType> types = (ArrayList<OCType>)parameterTypes.get(i);
      List<String> names = parameterNames.get(i);
      // Parameter lists are filled in reverse of collection order, because the function-type loop
      // above built the outermost function type from the first list; list i of parameterTypes
      // therefore belongs to the node counted from the end.
      T node = parameterLists.get(parameterLists.size() - i - 1);

      DeclarationContext<T> innerContext = new DeclarationContext<T>();
      innerContext.setAssumeNonNull(context.isAssumeNonNull());
      innerContext.parent = node;
      innerContext.myParentSymbol = result instanceof OCSymbolWithQualifiedName ? (OCSymbolWithQualifiedName)result : container;
      processParameterList(node, symbols, types, innerContext, names);
      symbols.trimToSize();
      types.trimToSize();
    }
    // Default values are computed again after the parameter lists have been filled in, since
    // earlier the lists were still empty.
    if (result instanceof OCFunctionSymbol) {
      List<Object> defaultValues = OCTypeUtils.getDefaultValues(isConstexpr, parameterSymbols.get(0));
      ((OCFunctionSymbol)result).setDefaultValues(defaultValues);
    }
    // The symbol is passed to the builder only after all its parameters and types are complete.
    builder.process(result);
    return result;
  }

}
