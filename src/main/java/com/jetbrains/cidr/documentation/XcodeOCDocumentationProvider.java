/*
 * Turns the Objective-C, C or C++ element under the caret into an ordered list of documentation
 * lookup candidates, each a name with an optional parent or type name and a LanguageEntityType.
 * collectDocumentationCandidates dispatches on the element's symbol: category names, classes,
 * macros, compatibility aliases, members, functions, structs and declarators each go to their own
 * helper. For Objective-C members the declarations found across the class hierarchy are gathered
 * as class/kind pairs, sorted by the comparator from getMethodComparator, and then turned into
 * name pairs. Symbol and PSI access runs under a read lock, which the entry points assert.
 */
package com.jetbrains.cidr.documentation;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.documentation.search.LanguageEntityType;
import com.jetbrains.cidr.documentation.search.candidates.XcodeDocumentationCandidateInfo;
import com.jetbrains.cidr.lang.psi.OCCategoryName;
import com.jetbrains.cidr.lang.psi.OCClassDeclaration;
import com.jetbrains.cidr.lang.psi.OCSymbolDeclarator;
import com.jetbrains.cidr.lang.search.OCSearchUtil;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbolKind;
import com.jetbrains.cidr.lang.symbols.OCSymbolWithParent;
import com.jetbrains.cidr.lang.symbols.cpp.OCDeclaratorSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCMacroSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCNamespaceSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedName;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCCompatibilityAliasSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCMemberSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCMethodSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCPropertySymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCProtocolSymbol;
import com.jetbrains.cidr.lang.types.OCObjectType;
import com.jetbrains.cidr.lang.types.OCPointerType;
import com.jetbrains.cidr.lang.types.OCStructType;
import com.jetbrains.cidr.lang.types.OCType;
import com.jetbrains.cidr.xcode.XcodeBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XcodeOCDocumentationProvider extends XcodeDocumentationProvider {
  /**
   * Orders member declarations so the best documentation match comes first; the project is
   * captured because subclass checks need it.
   */
  private static Comparator<Pair<OCClassSymbol, LanguageEntityType>> getMethodComparator(@NotNull Project project) {
    return new Comparator<Pair<OCClassSymbol, LanguageEntityType>>() {
      @Override
      public int compare(@NotNull Pair<OCClassSymbol, LanguageEntityType> pair1,
                         @NotNull Pair<OCClassSymbol, LanguageEntityType> pair2
      ) {
        @NotNull
        final OCClassSymbol fClass = pair1.first;
        @NotNull
        final OCClassSymbol sClass = pair2.first;
        // Within one class, a higher searchValue sorts first: for (NSView, InstanceProperty)=4
        // against (NSView, InstanceMethod)=3 the result is -(4-3) = -1, so the property entry
        // leads.
        if (fClass.isSameClass(sClass)) return -(searchValue(pair1) - searchValue(pair2));
        // Across classes, a subclass sorts before the class it extends, so the most derived
        // declaration is tried first. Unrelated classes are ordered by rank, as for the same class.
        if (fClass.isSubclass(sClass, project)) {
          return -1;
        }
        else if (sClass.isSubclass(fClass, project)) {
          return 1;
        }
        else {
          return -(searchValue(pair1) - searchValue(pair2));
        }
      }

      // Ranks an entry by its kind and by whether its owner is a protocol. Class entries (4 for
      // properties, 3 for methods) always outrank protocol entries (2 and 1), so an unrelated
      // class's method comes before a protocol's method. Other kinds score 0.
      private int searchValue(@NotNull final Pair<OCClassSymbol, LanguageEntityType> p) {
        @NotNull final OCClassSymbol classSymbol = p.getFirst();
        @NotNull final LanguageEntityType languageEntityType = p.getSecond();
        final boolean isProtocol = classSymbol instanceof OCProtocolSymbol;

        if (isProtocol) {
          switch (languageEntityType) {
            case InstanceProperty:
              return 2;
            case TypeMethod:
            case InstanceMethod:
              return 1;
            default:
              return 0;
          }
        }
        else {
          switch (languageEntityType) {
            case InstanceProperty:
              return 4;
            case TypeMethod:
            case InstanceMethod:
              return 3;
            default:
              return 0;
          }
        }
      }
    };
  }

  @NotNull
  @Override
  protected List<XcodeDocumentationCandidateInfo> collectDocumentationCandidates(@NotNull final PsiElement element,
                                                                                 @Nullable final PsiElement originalElement
  ) {
    final List<XcodeDocumentationCandidateInfo> result = new ArrayList<>();
    // Throws when called outside a read action, since resolving symbols below reads PSI and
    // indexes.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // Of elements that declare no symbol, only a category name whose parent is a class declaration
    // yields candidates; anything else gives an empty list.
    if (!(element instanceof OCSymbolDeclarator)) {
      if (element instanceof OCCategoryName) {
        final OCCategoryName category = ((OCCategoryName)element);
        final PsiElement parent = category.getParent();
        if (parent instanceof OCClassDeclaration) {
          final OCClassDeclaration<?> cd = ((OCClassDeclaration<?>)parent);
          final OCClassSymbol cs = cd.getSymbol();
          final String className = cs == null ? null : cs.getName();
          if (className != null) {
            // Passing true keeps the category group ahead of its class, because the caret is on
            // the category name itself.
            return collectCategoryCandidates(className, category.getName(), true);
          }
        }
      }
      return Collections.emptyList();
    }
    final OCSymbolDeclarator<?> sd = (OCSymbolDeclarator<?>)element;
    final OCSymbol symbol = sd.getSymbol();
    if (symbol == null) {
      return Collections.emptyList();
    }
    if (symbol instanceof OCClassSymbol) {
      final OCClassSymbol sym = (OCClassSymbol)symbol;
      final String categoryName = sym.getCategoryName();
      // A category declaration puts its class first and the category group second (false reverses
      // the pair). collectClassCandidates then appends the class candidates again after them.
      if (categoryName != null) {
        result.addAll(collectCategoryCandidates(sym.getName(), categoryName, false));
      }

      result.addAll(collectClassCandidates(sym));
      return result;
    }
    else if (symbol instanceof OCMacroSymbol) {
      return XcodeDocumentationCandidateInfo.candidateList(symbol.getName(), LanguageEntityType.Macro);
    }
    else if (symbol instanceof OCCompatibilityAliasSymbol) {
      // The alias type is resolved in the context of the original element, so without it nothing
      // can be resolved.
      if (originalElement == null) return Collections.emptyList();
      return collectCompatibilityAliasCandidates(originalElement, (OCCompatibilityAliasSymbol)symbol);
    }
    else if (symbol instanceof OCSymbolWithParent) {
      if (symbol instanceof OCMemberSymbol) {
        return collectMemberCandidates((OCMemberSymbol)symbol, sd.getProject());
      }
      if (symbol instanceof OCSymbolWithQualifiedName) {
        if (symbol instanceof OCFunctionSymbol) {
          return collectFunctionCandidates((OCFunctionSymbol)symbol, sd.getProject());
        }
        if (symbol instanceof OCStructSymbol) {
          return collectStructCandidates((OCStructSymbol)symbol);
        }
        if (symbol instanceof OCDeclaratorSymbol) {
          return collectDeclaratorCandidates((OCDeclaratorSymbol)symbol, sd.getProject());
        }
      }
    }
    return ContainerUtil.emptyList();
  }

  @NotNull
  private static List<XcodeDocumentationCandidateInfo> collectCategoryCandidates(@NotNull final String className,
                                                                                 @NotNull final String categoryName,
                                                                                 final boolean preferCategoryDocumentation
  ) {
    // Gives a category group candidate and a class candidate, neither with a parent name. The flag
    // decides which of the two is tried first.
    final List<XcodeDocumentationCandidateInfo> result = new ArrayList<>();
    result.add(XcodeDocumentationCandidateInfo.create(categoryName, null, LanguageEntityType.CollectionGroup));
    result.add(XcodeDocumentationCandidateInfo.create(className, null, LanguageEntityType.Class));

    return preferCategoryDocumentation ? result : ContainerUtil.reverse(result);
  }

  @NotNull
  private static List<XcodeDocumentationCandidateInfo> collectCompatibilityAliasCandidates(@NotNull PsiElement originalElement,
                                                                                           @NotNull final OCCompatibilityAliasSymbol symbol
  ) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final OCType casType = symbol.getType();

    // Only an alias that resolves to an object type with a known class symbol gets candidates,
    // namely those of that class. Any other resolution returns empty.
    OCType type = casType.resolve(originalElement);
    if (type instanceof OCObjectType) {
      final OCClassSymbol cs = ((OCObjectType)type).getClassSymbol();
      if (cs != null) {
        return collectClassCandidates(cs);
      }
    }
    return Collections.emptyList();
  }

  @NotNull
  private static List<XcodeDocumentationCandidateInfo> collectStructCandidates(@NotNull final OCStructSymbol symbol) {
    final String symbolName = symbol.getName();

    final ArrayList<XcodeDocumentationCandidateInfo> candidates = new ArrayList<>();
    // STRUCT, ENUM and UNION each map to one entity type. Every other kind is offered as Class
    // first and then as Structure.
    switch (symbol.getKind()) {
      case STRUCT:
        candidates.add(XcodeDocumentationCandidateInfo.create(symbolName, null, LanguageEntityType.Structure));
        break;
      case ENUM:
        candidates.add(XcodeDocumentationCandidateInfo.create(symbolName, null, LanguageEntityType.Enumeration));
        break;
      case UNION:
        candidates.add(XcodeDocumentationCandidateInfo.create(symbolName, null, LanguageEntityType.Union));
        break;
      default:
        candidates.add(XcodeDocumentationCandidateInfo.create(symbolName, null, LanguageEntityType.Class));
        candidates.add(XcodeDocumentationCandidateInfo.create(symbolName, null, LanguageEntityType.Structure));
        break;
    }

    return candidates;
  }

  @NotNull
  private static List<XcodeDocumentationCandidateInfo> collectDeclaratorCandidates(@NotNull final OCDeclaratorSymbol symbol,
                                                                                  @NotNull final Project project
  ) {
    final OCSymbolKind kind = symbol.getKind();
    final List<XcodeDocumentationCandidateInfo> candidates = new ArrayList<>();
    String symbolName = symbol.getName();

    switch (kind) {
      case ENUM:
        // The enum's own name is also passed as its parent name.
        candidates.add(XcodeDocumentationCandidateInfo.create(symbolName, symbolName, LanguageEntityType.Enumeration));
        break;
      case ENUM_CONST:
        final OCType ocType = symbol.getType();
        // The constant's parent is normally its enum type's name. For an unnamed enum it becomes
        // "Anonymous" when the Xcode version is below 12, and null otherwise.
        String typeName = ocType.getName();
        if (ocType instanceof OCStructType) {
          boolean isUnnamed = ((OCStructType)ocType).getSymbol().isUnnamed();
          typeName =
            isUnnamed ? (XcodeBase.getVersion().lessThan(Integer.valueOf(12)) ? "Anonymous" : null) : typeName;
        }

        candidates.add(XcodeDocumentationCandidateInfo.create(symbolName, typeName, LanguageEntityType.EnumerationCase));
        break;
      case STRUCT_FIELD:
        // The cast assumes a field's parent is a qualified-name symbol. A field whose parent is
        // missing or has an empty name, such as one in an anonymous struct, gets no candidate.
        final OCSymbolWithQualifiedName parent = ((OCSymbolWithQualifiedName)symbol.getParent());
        final String parentName = parent == null ? null : parent.getName();
        if (parentName != null && !parentName.isEmpty()) {
          candidates
            .add(XcodeDocumentationCandidateInfo.create(symbolName, parentName, LanguageEntityType.InstanceProperty));
        }
        break;
      case TYPEDEF:
        // Typedefs marked as NS_ENUM or NS_OPTIONS are offered as an Enumeration ahead of every
        // other candidate.
        if (symbol.hasAttribute("NS_ENUM_MACRO") || symbol.hasAttribute("NS_OPTIONS_MACRO")) {
          candidates.add(XcodeDocumentationCandidateInfo.create(symbolName, null, LanguageEntityType.Enumeration));
        }
        OCType resolvedType = symbol.getResolvedType(OCResolveContext.forSymbol(symbol, project));

        // A pointer typedef is followed to the type it ultimately points at, so a typedef of a
        // struct pointer is documented as that struct.
        if (resolvedType instanceof OCPointerType) {
          resolvedType = resolvedType.getTerminalType();
        }
        if (resolvedType instanceof OCStructType) {
          // Struct candidates are appended after any Enumeration entry, and the TypeAlias entry
          // follows them.
          candidates.addAll(collectStructCandidates(((OCStructType)resolvedType).getSymbol()));
        }
        if (resolvedType instanceof OCObjectType) {
          final OCClassSymbol classSymbol = ((OCObjectType)resolvedType).getClassSymbol();
          if (classSymbol != null) {
            // An object type with a class symbol returns only that class's candidates, dropping
            // any Enumeration entry already added.
            return collectClassCandidates(classSymbol);
          }
        }
        candidates.add(XcodeDocumentationCandidateInfo.create(symbolName, null, LanguageEntityType.TypeAlias));
        break;
      default:
        // Unclassified declarators are tried as a type alias first and then as a global variable.
        candidates.add(XcodeDocumentationCandidateInfo.create(symbolName, null, LanguageEntityType.TypeAlias));
        candidates.add(XcodeDocumentationCandidateInfo.create(symbolName, null, LanguageEntityType.GlobalVariable));
        break;
    }

    return candidates;
  }

  @NotNull
  private static List<XcodeDocumentationCandidateInfo> collectClassCandidates(@NotNull final OCClassSymbol classSymbol) {
    final boolean isProtocol = classSymbol instanceof OCProtocolSymbol;
    // Protocols are looked up as Interface and classes as Class, under the class's own name.
    final LanguageEntityType languageEntityType = isProtocol ? LanguageEntityType.Interface : LanguageEntityType.Class;

    return XcodeDocumentationCandidateInfo.candidateList(classSymbol.getName(), languageEntityType);
  }

  @NotNull
  private static List<XcodeDocumentationCandidateInfo> collectMemberCandidates(@NotNull final OCMemberSymbol symbol,
                                                                               @NotNull final Project project
  ) {
    final List<Pair<OCClassSymbol, LanguageEntityType>> candidates = new ArrayList<>();

    // Gathers one class/kind pair per declaration found in the hierarchy. Class methods become
    // TypeMethod, other methods become InstanceMethod, and properties become InstanceProperty.
    // Other member kinds are skipped, and returning true keeps the walk going.
    final Processor<OCMemberSymbol> processor = new Processor<OCMemberSymbol>() {
      @Override
      public boolean process(@NotNull OCMemberSymbol member) {
        final OCClassSymbol parentClass = member.getParent();
        if (member instanceof OCMethodSymbol) {
          final OCMethodSymbol methodSymbol = (OCMethodSymbol)member;
          LanguageEntityType type;
          if (methodSymbol.isStatic()) type = LanguageEntityType.TypeMethod;
          else type = LanguageEntityType.InstanceMethod;

          candidates.add(Pair.create(parentClass, type));
        }
        else if (member instanceof OCPropertySymbol) {
          candidates.add(Pair.create(parentClass, LanguageEntityType.InstanceProperty));
        }
        return true;
      }
    };

    OCSearchUtil.processMembersHierarchy(symbol, processor, true, false, project);

    // Sorting places subclass declarations before inherited ones, and higher-ranked kinds first
    // within a class. It has to happen before the pairs are reduced to names, because the
    // comparator needs the class symbols.
    Collections.sort(candidates, getMethodComparator(project));

    final List<Pair<String, LanguageEntityType>> parentNameToEntityTypeList =
      ContainerUtil.map(candidates, pair -> Pair.create(pair.first.getName(), pair.second));

    // The member's name and the sorted parent/kind pairs, in this order, become the candidate
    // list.
    return candidateList(symbol.getName(), parentNameToEntityTypeList);
  }

  @NotNull
  private static List<XcodeDocumentationCandidateInfo> collectFunctionCandidates(@NotNull OCFunctionSymbol symbol,
                                                                                 @NotNull Project project
  ) {
    // Only functions owned by a struct or class walk the member hierarchy. Free and
    // namespace-level functions get a single Function candidate by name.
    if (symbol.getParent() instanceof OCStructSymbol) {
      final List<Pair<String, LanguageEntityType>> candidates = new ArrayList<>();
      OCSearchUtil.processMembersHierarchy(symbol, member -> {
        // Each declaration the walk reports is cast to a function symbol and classified by its own
        // parent. Friend or static members are TypeMethod and others InstanceMethod, a namespace
        // parent gives Function with that namespace's name, and any other parent gives Function
        // with no parent name.
        final OCFunctionSymbol functionSymbol = (OCFunctionSymbol)member;
        final OCSymbolWithQualifiedName parentSymbol = functionSymbol.getParent();
        if (parentSymbol instanceof OCStructSymbol) {
          LanguageEntityType type =
            functionSymbol.isFriendOrStatic() ? LanguageEntityType.TypeMethod : LanguageEntityType.InstanceMethod;
          candidates.add(Pair.create(parentSymbol.getName(), type));
        }
        else if (parentSymbol instanceof OCNamespaceSymbol) {
          candidates.add(Pair.create(parentSymbol.getName(), LanguageEntityType.Function));
        }
        else {
          candidates.add(new Pair<>(null, LanguageEntityType.Function));
        }
        return true;
      }, true, false, project);

      // Unlike Objective-C members, these pairs are not sorted and keep the order in which the
      // hierarchy walk produced them.
      return candidateList(symbol.getName(), candidates);
    }
    else {
      return XcodeDocumentationCandidateInfo.candidateList(symbol.getName(), LanguageEntityType.Function);
    }
  }
}
