/*
 * Builds the documentation lookup candidates for a Swift PSI element. Each candidate carries a
 * name or signature, an entity kind, possible containing type names, parameter type elements and
 * generic parameter names. collectDocumentationCandidates picks a path by element kind: operators
 * go through their enclosing function, identifier patterns become global variables or properties,
 * and other symbol declarators go through their symbol. Member symbols reach collectMemberInfo,
 * which resolves extensions, gathers containing type names from the member and its super members,
 * classifies the entity and builds its signature. When the Objective-C name differs from the Swift
 * signature, a second set of candidates is added under it.
 */
package com.jetbrains.cidr.documentation;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.documentation.search.LanguageEntityType;
import com.jetbrains.cidr.documentation.search.candidates.XcodeDocumentationCandidateInfo;
import com.jetbrains.cidr.xcode.XcodeBase;
import com.jetbrains.swift.codeinsight.resolve.SwiftResolveUtil;
import com.jetbrains.swift.psi.SwiftCallableDeclaration;
import com.jetbrains.swift.psi.SwiftDeclarationKind;
import com.jetbrains.swift.psi.SwiftFunctionDeclaration;
import com.jetbrains.swift.psi.SwiftIdentifierPattern;
import com.jetbrains.swift.psi.SwiftNamedElement;
import com.jetbrains.swift.psi.SwiftOperatorDeclaration;
import com.jetbrains.swift.psi.SwiftParameter;
import com.jetbrains.swift.psi.SwiftSymbolDeclarator;
import com.jetbrains.swift.psi.SwiftTypeAnnotation;
import com.jetbrains.swift.psi.SwiftTypeDeclaration;
import com.jetbrains.swift.psi.SwiftVariable;
import com.jetbrains.swift.psi.types.SwiftClassType;
import com.jetbrains.swift.psi.types.SwiftFunctionDomainType;
import com.jetbrains.swift.psi.types.SwiftFunctionType;
import com.jetbrains.swift.psi.types.SwiftType;
import com.jetbrains.swift.search.SwiftHierarchySearch;
import com.jetbrains.swift.symbols.SwiftCallableSymbol;
import com.jetbrains.swift.symbols.SwiftCanBeStatic;
import com.jetbrains.swift.symbols.SwiftExtensionSymbol;
import com.jetbrains.swift.symbols.SwiftGenericOwnerSymbol;
import com.jetbrains.swift.symbols.SwiftGenericParameterSymbol;
import com.jetbrains.swift.symbols.SwiftMemberSymbol;
import com.jetbrains.swift.symbols.SwiftModuleSymbol;
import com.jetbrains.swift.symbols.SwiftPropertySymbol;
import com.jetbrains.swift.symbols.SwiftProtocolSymbol;
import com.jetbrains.swift.symbols.SwiftSymbol;
import com.jetbrains.swift.symbols.SwiftTypeSymbol;
import com.jetbrains.swift.symbols.impl.SwiftClassSymbolUtil;
import com.jetbrains.swift.symbols.swiftoc.OCSwiftTranslateResult;
import com.jetbrains.swift.symbols.swiftoc.SwiftApinotesManager;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class XcodeSwiftDocumentationProvider extends XcodeDocumentationProvider {

  /**
   * Adds the qualified name of each received member's containing type to the shared collection,
   * and skips members that have none. It is fed the super members found by hierarchy search.
   */
  private static class ContainingClassProcessor implements Consumer<SwiftMemberSymbol> {
    /**
     * Owned by the caller; this processor only adds to it, so passing a Set collapses repeated
     * container names.
     */
    private final Collection<String> myResult;

    ContainingClassProcessor(@NotNull Collection<String> result) {
      myResult = result;
    }

    @Override
    public void accept(SwiftMemberSymbol swiftMemberSymbol) {
      final SwiftTypeSymbol containingSymbol = swiftMemberSymbol.getContainingTypeSymbol();
      if (containingSymbol != null) {
        myResult.add(SwiftClassSymbolUtil.getQualifiedName(containingSymbol, false));
      }
    }
  }

  /**
   * Every lookup below reads PSI and symbols, so the method requires read access and asserts it
   * first.
   */
  @Override
  @NotNull
  protected List<XcodeDocumentationCandidateInfo> collectDocumentationCandidates(@NotNull PsiElement element,
                                                                                 @Nullable PsiElement originalElement) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // For an operator, candidates come from the function declaration enclosing originalElement,
    // not from the operator itself. If there is no such function or it has no symbol, control
    // falls through to the checks below.
    if (element instanceof SwiftOperatorDeclaration) {
      SwiftFunctionDeclaration function = PsiTreeUtil.getParentOfType(originalElement, SwiftFunctionDeclaration.class);
      if (function != null) {
        SwiftSymbol symbol = function.getSwiftSymbol();
        if (symbol != null) {
          return collectSymbolCandidates(symbol, function);
        }
      }
    }
    if (element instanceof SwiftIdentifierPattern) {
      final SwiftIdentifierPattern idPattern = (SwiftIdentifierPattern)element;
      String name = idPattern.getName();
      if (name != null) {
        SwiftDeclarationKind nameKind = idPattern.getDeclarationKind();
        // Global variables are looked up by their bare name only, with no signature or container.
        if (nameKind == SwiftDeclarationKind.globalVariable) {
          return XcodeDocumentationCandidateInfo.candidateList(name, LanguageEntityType.GlobalVariable);
        }
        else if (nameKind == SwiftDeclarationKind.field) { // property
          // A field-kind pattern's symbol is treated as a property symbol; a null symbol yields an
          // empty list. Other kinds and unnamed patterns end at the empty list below.
          return collectMemberInfo((SwiftPropertySymbol)idPattern.getSwiftSymbol(), element);
        }
      }
    }
    else if (element instanceof SwiftSymbolDeclarator) {
      // The symbol may be null here; collectSymbolCandidates then returns an empty list.
      SwiftSymbol symbol = ((SwiftSymbolDeclarator)element).getSwiftSymbol();
      return collectSymbolCandidates(symbol, element);
    }
    return Collections.emptyList();
  }

  @NotNull
  private static List<XcodeDocumentationCandidateInfo> collectSymbolCandidates(@Nullable SwiftSymbol symbol,
                                                                               @NotNull PsiElement originalElement) {
    // Members take the full member path; modules become entity-collection candidates by name;
    // every other symbol yields nothing.
    if (symbol instanceof SwiftMemberSymbol) {
      return collectMemberInfo((SwiftMemberSymbol)symbol, originalElement);
    }
    else if (symbol instanceof SwiftModuleSymbol) {
      String name = symbol.getName();
      // The module named "Swift" is looked up under the name "SwiftStandardLibrary".
      if (name.equals("Swift")) {
        name = "SwiftStandardLibrary";
      }
      return XcodeDocumentationCandidateInfo.candidateList(name, LanguageEntityType.EntityCollection);
    }
    return Collections.emptyList();
  }

  @NotNull
  private static List<PsiElement> collectParameterTypePsiElements(@NotNull SwiftCallableSymbol symbol,
                                                                                          @NotNull Project project) {
    // For each parameter of the declared function type, resolves its symbol to a definition, then
    // to the declaration if that is a named element, then to the annotated type element if that is
    // a parameter with a type annotation. Parameters without a symbol map to null and are dropped,
    // so the list can be shorter than the parameter list.
    return ContainerUtil.mapNotNull(symbol.getSwiftDeclaredType().getDomain().getItems(),
                                    (item) -> {
                                      final SwiftSymbol parameterSymbol = item.getResolveResult().getSymbol();
                                      Object definition = null;
                                      if (parameterSymbol != null) {
                                        definition = parameterSymbol.locateDefinition(project);
                                        if (definition instanceof SwiftNamedElement) {
                                          definition = ((SwiftNamedElement)definition).findDeclaration();
                                        }
                                        if (definition instanceof SwiftParameter) {
                                          final SwiftTypeAnnotation typeAnnotation = ((SwiftParameter)definition).getTypeAnnotation();
                                          definition = typeAnnotation != null ? typeAnnotation.getTypeElement() : definition;
                                        }
                                      }
                                      return (PsiElement)definition;
                                    }
    );
  }

  @NotNull
  private static List<String> collectGenericAttributeNames(@NotNull SwiftGenericOwnerSymbol symbol) {
    // Names are taken in the order the symbol reports its generic parameters, e.g. a method
    // generic over T and U gives ["T", "U"].
    return ContainerUtil.map(symbol.getGenericParameters(),
                             (SwiftGenericParameterSymbol param) -> param.getName()
    );  }

  @NotNull
  private static List<XcodeDocumentationCandidateInfo> collectMemberInfo(@Nullable SwiftMemberSymbol symbol,
                                                                         @NotNull PsiElement originalElement) {
    // Both lists stay null unless the symbol kind supplies them; a null symbol yields an empty
    // list.
    if (symbol != null) {
      List<String> genericParameterNames;
      List<PsiElement> parameterTypePsiElements;

      Project project = originalElement.getProject();

      genericParameterNames = null;
      parameterTypePsiElements = null;
      if (symbol instanceof SwiftGenericOwnerSymbol) {
        genericParameterNames = collectGenericAttributeNames((SwiftGenericOwnerSymbol)symbol);
      }
      if (symbol instanceof SwiftCallableSymbol) {
        parameterTypePsiElements = collectParameterTypePsiElements((SwiftCallableSymbol)symbol, project);
      }
      // Checked after the callable case, so for a property symbol its own definition element
      // replaces any parameter elements, provided a definition is found.
      if (symbol instanceof SwiftPropertySymbol) {
        PsiElement definition = symbol.locateDefinition(project);
        if (definition != null) {
          parameterTypePsiElements = ContainerUtil.newArrayList(definition);
        }
      }

      return collectMemberInfo(symbol, originalElement, parameterTypePsiElements, genericParameterNames);
    }

    return ContainerUtil.emptyList();
  }

  @NotNull
  private static List<XcodeDocumentationCandidateInfo> collectMemberInfo(@Nullable SwiftMemberSymbol symbol,
                                                                         @NotNull PsiElement originalElement,
                                                                         @Nullable List<PsiElement> parameterTypePsiElements,
                                                                         @Nullable List<String> genericParameterNames) {
    if (symbol != null) {
      // A member declared in an extension is attributed to the extended type. If that type cannot
      // be resolved, no candidates are produced at all.
      SwiftTypeSymbol containingSymbol = symbol.getContainingTypeSymbol();
      Set<String> containingClassCandidateNames = new LinkedHashSet<>();

      LanguageEntityType containerTokenType = null;
      if (containingSymbol != null) {
        if (containingSymbol instanceof SwiftExtensionSymbol) {
          final SwiftTypeSymbol extendedSymbol = ((SwiftExtensionSymbol)containingSymbol).resolveBaseTypeSymbol();
          if (extendedSymbol == null) {
            return ContainerUtil.emptyList();
          }
          containingSymbol = extendedSymbol;
        }

        // This call re-reads the member's own containing symbol, so for extension members it
        // records the extension's name, not the resolved type's.
        collectClassCandidateNames(symbol, originalElement, containingClassCandidateNames);
        containerTokenType = getContainerTokenType(containingSymbol);
      }
      else {
        // A null entry means "no containing class" for top-level symbols; LinkedHashSet accepts
        // null and keeps insertion order.
        containingClassCandidateNames.add(null);
      }

      // Without a container, the type stays null and classification depends only on the symbol's
      // kind; a null result means no candidates.
      LanguageEntityType declarationKind = getLanguageEntityType(containerTokenType, symbol);
      if (declarationKind != null) {
        boolean isXcode12 = XcodeBase.getVersion().isOrGreaterThan(Integer.valueOf(12));
        String methodSignature = getNameWithSignature(symbol);
        // Only enumeration cases and type aliases get the container prefix. For example, case
        // north in enum Direction gives "Direction.north" before Xcode 12 and "Directionnorth"
        // from 12 on.
        if (containingSymbol != null && shouldAttachContainerName(declarationKind)) {
          // since Xcode 12 the container name is joined without a dot
          methodSignature = StringUtil.join(SwiftClassSymbolUtil.getQualifiedName(containingSymbol, false),
                                            isXcode12 ? "" : ".",
                                            methodSignature);
        }

        List<XcodeDocumentationCandidateInfo> swiftCandidates = XcodeDocumentationCandidateInfo.candidateList(methodSignature,
                                                                              containingClassCandidateNames, declarationKind,
                                                                              parameterTypePsiElements, genericParameterNames);
        // With no explicit Objective-C name, or one equal to the Swift signature, the bridged type
        // name is tried. A second candidate set is appended only when the name differs, so Swift
        // candidates come first.
        String objCName = symbol.getObjcName();
        if (objCName == null || objCName.equals(methodSignature)) {
          objCName = getBridgedObjCName(symbol);
        }
        if (objCName != null && !objCName.equals(methodSignature)) {
          List<XcodeDocumentationCandidateInfo> objCCandidates = XcodeDocumentationCandidateInfo.candidateList(objCName,
                                                                               containingClassCandidateNames, declarationKind,
                                                                               parameterTypePsiElements, genericParameterNames);
          swiftCandidates.addAll(objCCandidates);
        }
        return swiftCandidates;
      }
    }
    return ContainerUtil.emptyList();
  }

  /**
   * Looks at the member's Swift type, not the member itself. Only a class type that resolves to a
   * symbol is passed to the API notes manager, and the bridge's name is returned. Any missing step
   * gives null.
   */
  @Nullable
  private static String getBridgedObjCName(@NotNull SwiftMemberSymbol symbol) {
    final SwiftType type = symbol.getSwiftType();
    if (type != null) {
      final SwiftClassType classType = type.asSwiftClassType();
      final SwiftTypeSymbol typeSymbol = classType != null ? classType.resolveToSymbol() : null;
      if (typeSymbol != null) {
        final OCSwiftTranslateResult objCBridge = SwiftApinotesManager.getInstance(symbol.getProject()).getObjcBridge(typeSymbol);
        return (objCBridge != null) ? objCBridge.getName() : null;
      }
    }
    return null;
  }

  /**
   * Limited to enumeration cases and type aliases, the only kinds whose signature gets prefixed
   * with the container name.
   */
  private static boolean shouldAttachContainerName(@NotNull LanguageEntityType languageEntityType) {
    return languageEntityType == LanguageEntityType.EnumerationCase || languageEntityType == LanguageEntityType.TypeAlias;
  }

  /**
   * Adds the member's own container name, plus null for protocol members, then the containers of
   * every super member found by hierarchy search. The search is chosen by originalElement's kind,
   * with super associated types as the fallback. The Set drops repeats.
   */
  private static void collectClassCandidateNames(@NotNull SwiftMemberSymbol memberSymbol,
                                                 @NotNull PsiElement originalElement,
                                                 @NotNull Set<String> containingClassCandidateNames) {
    final SwiftTypeSymbol containingSymbol = memberSymbol.getContainingTypeSymbol();
    final Consumer<SwiftMemberSymbol> containingClassProcessor = new ContainingClassProcessor(containingClassCandidateNames);
    if (containingSymbol != null) {
      containingClassCandidateNames.add(SwiftClassSymbolUtil.getQualifiedName(containingSymbol, false));

      if (containingSymbol instanceof SwiftProtocolSymbol) {
        // protocol members are also looked up without a containing class
        containingClassCandidateNames.add(null);
      }
    }

    if (originalElement instanceof SwiftCallableDeclaration) {
      SwiftHierarchySearch
        .getAllSuperMethods((SwiftCallableDeclaration)originalElement).forEach(containingClassProcessor);
    } else if (originalElement instanceof SwiftVariable) {
      SwiftHierarchySearch
        .getAllSuperFields((SwiftVariable)originalElement).forEach(containingClassProcessor);
    } else if (originalElement instanceof SwiftTypeDeclaration) {
      SwiftHierarchySearch
        .getAllSuperDeclarations((SwiftTypeDeclaration)originalElement).forEach(containingClassProcessor);

    } else {
      SwiftHierarchySearch
        .getSuperAssociatedTypes(originalElement).forEach(containingClassProcessor);
    }
  }

  /**
   * Builds a selector-style name from a function type: the base name, or "init" for initializers,
   * then each parameter's external label and a colon, with "_" for unlabeled ones. For example
   * move(to p: Int, _ s: Int) gives "move(to:_:)", and a function with no parameters gives
   * "move()". Any other symbol returns its plain name.
   */
  @NotNull
  private static String getNameWithSignature(@NotNull SwiftMemberSymbol symbol) {
    SwiftType type = null;
    // The declared type is read only for symbols that are callable by flag or by interface; others
    // keep a null type and return the plain name.
    if (symbol.isCallable() || symbol instanceof SwiftCallableSymbol) {
      type = symbol.getSwiftDeclaredType();
    }

    if (type instanceof SwiftFunctionType) {
      StringBuilder result = new StringBuilder();
      final SwiftDeclarationKind declarationKind = symbol.getDeclarationKind();
      if (declarationKind == SwiftDeclarationKind.initializer) {
        result.append("init");
      }
      else {
        result.append(symbol.getName());
      }

      result.append("(");
      SwiftFunctionDomainType domainType = ((SwiftFunctionType)type).getDomain();
      for (SwiftFunctionDomainType.ParameterItem param : domainType.getItems()) {
        String item = param.getExternalName();
        result.append(item == null ? "_" : item).append(":");
      }
      result.append(")");
      return result.toString();
    }
    else {
      return symbol.getName();
    }
  }

  @NotNull
  private static LanguageEntityType getContainerTokenType(@NotNull SwiftSymbol containingSymbol) {
    // Only class, protocol, struct and enum containers map to a kind. Any other kind throws
    // NullPointerException naming it, which is why extensions are resolved to their base type
    // before this is called.
    switch (containingSymbol.getDeclarationKind()) {
      case classDeclaration:
        return LanguageEntityType.Class;
      case protocolDeclaration:
        return LanguageEntityType.Interface;
      case structDeclaration:
        return LanguageEntityType.Structure;
      case enumDeclaration:
        return LanguageEntityType.Enumeration;
    }
    throw new NullPointerException("Unknown declaration kind: " + containingSymbol.getDeclarationKind());
  }

  @Nullable
  private static LanguageEntityType getLanguageEntityType(@Nullable LanguageEntityType containerTokenType,
                                                        @NotNull SwiftSymbol symbol) {
    SwiftDeclarationKind kind = symbol.getDeclarationKind();

    // Inside a type, methods and fields become type or instance members by whether they are static
    // or class. A field symbol that cannot be static counts as an instance property. Other member
    // kinds fall through to the general mapping below.
    if (containerTokenType != null) {
      switch (containerTokenType) {
        case Structure:
        case Class:
        case Interface:
        case Enumeration:
          switch (kind) {
            case method:
              return SwiftResolveUtil.isClassOrStatic(symbol) ? LanguageEntityType.TypeMethod : LanguageEntityType.InstanceMethod;
            case field:
              if (symbol instanceof SwiftCanBeStatic) {
                return ((SwiftCanBeStatic)symbol).isStatic() ? LanguageEntityType.TypeProperty : LanguageEntityType.InstanceProperty;
              }
              return LanguageEntityType.InstanceProperty;
          }
      }
    }

    // Checked before the kind switch, so operator functions map to Operator whether or not they
    // sit inside a type.
    if (kind.isOperatorFunction()) {
      return LanguageEntityType.Operator;
    }

    switch (kind) {
      case classDeclaration:
        return LanguageEntityType.Class;
      case importStatement:
      case module:
        return LanguageEntityType.EntityCollection;
      case protocolDeclaration:
        return LanguageEntityType.Interface;
      case structDeclaration:
        return LanguageEntityType.Structure;
      case enumDeclaration:
        return LanguageEntityType.Enumeration;
      case typeAlias:
      case associatedType:
        return LanguageEntityType.TypeAlias;
      case localFunction:
      case globalFunction:
        return LanguageEntityType.Function;
      case globalVariable:
        return LanguageEntityType.GlobalVariable;
      // Subscripts always map to an instance subscript, with no static check.
      case subscript:
        return LanguageEntityType.InstanceSubscript;
      case enumCase:
        return LanguageEntityType.EnumerationCase;
      case prefixOperator:
      case postfixOperator:
      case infixOperator:
        return LanguageEntityType.Operator;
      case initializer:
        return LanguageEntityType.Initializer;
    }

    // Kinds not listed, such as a method outside any recognised container, give null, and
    // collectMemberInfo then returns no candidates.
    return null;
  }
}
