/*
 * Resolves an outlet or action name in an interface file to Objective-C members. The name comes
 * from the subclass. The subclass also names the class that should own the member and lists the
 * acceptable member kinds. Single resolution first finds a non-predeclaration class by that name,
 * then searches its members for each kind in list order. Multi-resolution ignores the class and
 * gathers every project symbol with the name. isReferenceTo uses the class-scoped result when
 * there is one and falls back to the name-wide set otherwise.
 */
package com.jetbrains.cidr.xib.references;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.ResolveResult;
import com.intellij.util.CommonProcessors;
import com.jetbrains.cidr.lang.psi.OCSymbolDeclarator;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCInstanceVariableSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCMemberSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCMethodSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCPropertySymbol;
import com.jetbrains.cidr.lang.symbols.symtable.OCGlobalProjectSymbolsCache;
import com.jetbrains.cidr.lang.types.OCObjectType;
import com.jetbrains.cidr.lang.types.OCType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class IBConnectionReference extends IBReference implements PsiPolyVariantReference {
  /**
   * These lists are shared and mutable, and subclasses return them directly. Their order is the
   * search order, so for outlets a property with the name is found before an instance variable.
   */
  protected static final ArrayList<Class<? extends OCSymbol>> OUTLET_RESOLVE_IMAGE = new ArrayList<Class<? extends OCSymbol>>();
  protected static final ArrayList<Class<? extends OCSymbol>> ACTION_RESOLVE_IMAGE = new ArrayList<Class<? extends OCSymbol>>();

  static {
    OUTLET_RESOLVE_IMAGE.add(OCPropertySymbol.class);
    OUTLET_RESOLVE_IMAGE.add(OCInstanceVariableSymbol.class);
    ACTION_RESOLVE_IMAGE.add(OCMethodSymbol.class);
  }

  public IBConnectionReference(PsiElement element) {
    super(element);
  }

  @Override
  @Nullable
  public OCSymbol resolveToSymbol() {
    // A null name or an unknown class makes the whole resolution return null; the code never falls
    // back to a name-only search here.
    String className = whereToSearchMember();
    OCClassSymbol classSymbol = getClassSymbol(className);
    return classSymbol != null ? resolveToClassMemberSymbol(classSymbol) : null;
  }

  @NotNull
  private Collection<OCSymbol> resolveToMemberSymbols() {
    final CommonProcessors.CollectProcessor<OCSymbol> collectProcessor = new CommonProcessors.CollectProcessor<OCSymbol>();
    // This collects every top-level and member symbol that carries the name, from any class, so it
    // can return matches from unrelated types.
    OCGlobalProjectSymbolsCache.processTopLevelAndMemberSymbols(getProject(), collectProcessor, getSymbolName());
    return collectProcessor.getResults();
  }

  @NotNull
  public ResolveResult[] multiResolve(boolean incompleteCode) {
    Collection<OCSymbol> symbols = resolveToMemberSymbols();
    final List<ResolveResult> list = new ArrayList<ResolveResult>();
    for (final OCSymbol symbol : symbols) {
      final PsiElement psiElement = symbolToPsi(symbol, getProject());
      if (psiElement != null) {
        list.add(new PsiElementResolveResult(psiElement));
      }
    }
    return list.toArray(ResolveResult.EMPTY_ARRAY);
  }

  @Nullable
  private OCSymbol resolveToClassMemberSymbol(OCClassSymbol classSymbol) {
    List<Class<? extends OCSymbol>> resolveImage = getResolveImage();

    // The first member kind that yields a match wins, and later kinds are never tried. Entries
    // that are not OCMemberSymbol subtypes are skipped.
    for (Class aClass : resolveImage) {
      if (OCMemberSymbol.class.isAssignableFrom(aClass)) {
        //noinspection unchecked
        final OCMemberSymbol ocMemberSymbol = resolveToSymbol(aClass, classSymbol);
        if (ocMemberSymbol != null) return ocMemberSymbol;
      }
    }

    return null;
  }

  @Nullable
  private <T extends OCMemberSymbol> T resolveToSymbol(final Class<T> symbolClass, @Nullable final OCClassSymbol classSymbolRef) {
    if (classSymbolRef == null) return null;

    final CommonProcessors.FindFirstProcessor<T> processor = new CommonProcessors.FindFirstProcessor<T>();
    // The class type is resolved in the class symbol's own context, so that the member lookup can
    // run through the object type.
    final OCType resolve = classSymbolRef.getType().resolve(OCResolveContext.forSymbol(classSymbolRef, getProject()));

    // When the type resolves to an object type, its members are searched through that type.
    // Otherwise the search falls back to the class symbol's members across all of its categories.
    // In both cases the FindFirstProcessor keeps only the first hit.
    if (resolve instanceof OCObjectType) {
      ((OCObjectType)resolve).processMembers(getSymbolName(), symbolClass, processor);
    }
    else {
      classSymbolRef.processMembersInAllCategories(getSymbolName(), symbolClass, processor, getProject());
    }

    return processor.getFoundValue();
  }

  @Nullable
  private OCClassSymbol getClassSymbol(String className) {
    final Ref<OCClassSymbol> classSymbolRef = new Ref<OCClassSymbol>();

    OCGlobalProjectSymbolsCache.processTopLevelSymbols(getProject(), (symbol)-> {
      // Forward declarations are skipped. Returning false stops the scan at the first real class,
      // so if several classes share the name, the one seen first is used.
      if (symbol instanceof OCClassSymbol && !symbol.isPredeclaration()) {
        classSymbolRef.set((OCClassSymbol)symbol);
        return false;
      }
      return true;
    }, className);

    return classSymbolRef.get();
  }

  @Override
  public boolean isReferenceTo(@NotNull final PsiElement element) {
    if (!(element instanceof OCSymbolDeclarator)) {
      return false;
    }
    final OCSymbol symbol = ((OCSymbolDeclarator)element).getSymbol();
    // When a class-scoped member resolves, it alone decides the answer. The broad name-wide set is
    // consulted only when that resolution fails.
    final OCSymbol thisSymbol = resolveToSymbol();
    if (thisSymbol != null) {
      return equals(symbol, thisSymbol);
    }
    final Collection<OCSymbol> symbols = resolveToMemberSymbols();
    for (OCSymbol ocSymbol : symbols) {
      if (equals(ocSymbol, symbol)) return true;
    }
    return false;
  }

  private boolean equals(OCSymbol symbol, OCSymbol thisSymbol) {
    // A match also counts when the candidate equals the resolved symbol's associated symbol, so an
    // element that is the associated symbol of the resolved one is also accepted.
    return thisSymbol != null && (Comparing.equal(thisSymbol, symbol) || Comparing.equal(thisSymbol.getAssociatedSymbol(getProject()), symbol));
  }

  @Nullable
  protected abstract String whereToSearchMember();

  @NotNull
  protected Project getProject() {
    //noinspection ConstantConditions
    return getElement().getProject();
  }
}
