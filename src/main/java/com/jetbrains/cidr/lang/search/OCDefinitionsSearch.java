/*
 * Finds definition elements for a PSI declaration and hands each one to the consumer as the PSI
 * returned by locateDefinition. Methods and function declarators report their own definition and
 * then the related members found by the members-hierarchy walk. Properties report their accessors
 * and synthesizes, classes their other same-name symbols and every transitive inheritor, and
 * structs their inheritors and related symbols. Localized strings report all their same symbols.
 * All of this runs inside a single read action.
 */
package com.jetbrains.cidr.lang.search;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.Processor;
import com.intellij.util.Query;
import com.intellij.util.QueryExecutor;
import com.jetbrains.cidr.lang.psi.OCDeclarator;
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration;
import com.jetbrains.cidr.lang.psi.OCMethod;
import com.jetbrains.cidr.lang.psi.OCSymbolDeclarator;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbolWithParent;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCInterfaceSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCLocalizedStringSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCMethodSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCPropertySymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCSynthesizeSymbol;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class OCDefinitionsSearch implements QueryExecutor<PsiElement, PsiElement> {
  public OCDefinitionsSearch() {
  }

  public boolean execute(@NotNull final PsiElement subj, @NotNull final Processor<? super PsiElement> consumer) {
    // Symbol and PSI access needs read access, so the whole lookup runs in one read action.
    return ReadAction.compute(() -> {
      // Elements that declare no symbol give no results; returning true lets other executors go
      // on.
      if (!(subj instanceof OCSymbolDeclarator)) return true;
      OCSymbol symbol = ((OCSymbolDeclarator)subj).getSymbol();
      if (symbol == null) return true;

      // Methods and function declarators, the declarator inside a function declaration, take the
      // hierarchy path; every other symbol kind is handled by processSymbolDefinition.
      if (subj instanceof OCMethod || (subj instanceof OCDeclarator && subj.getParent() instanceof OCFunctionDeclaration)) {
        Project project = subj.getProject();
        OCSymbol selfDefinitionSymbol = symbol.getDefinitionSymbol(project);
        // The element's own definition is reported first; consume ignores a null definition.
        consume(consumer, selfDefinitionSymbol, project);
        // skip declarations that have a separate definition and the symbol's own definition
        OCSearchUtil.processMembersHierarchy((OCSymbolWithParent)symbol, cur ->
          (!cur.isDefinition() && cur.getDefinitionSymbol(project) != null) || cur == selfDefinitionSymbol || consume(consumer, cur, project),
          false, true, false, project);
        return true;
      }

      return processSymbolDefinition(symbol, consumer, subj.getProject());
    });
  }

  /**
   * Returns false only when a consumer call made through a short-circuited chain returns false;
   * the struct and localized-string branches always end in true.
   */
  private static boolean processSymbolDefinition(@NotNull OCSymbol symbol, final Processor<? super PsiElement> consumer, @NotNull Project project) {
    if (symbol instanceof OCPropertySymbol) {
      // Because of the &&, synthesizes are visited only if no accessor consumer call stopped
      // processing.
      return ((OCPropertySymbol)symbol).processAccessorMethods(accessor -> consume(consumer, accessor, project), true, project) &&
             ((OCPropertySymbol)symbol).processSynthesizes(synthesize -> consume(consumer, synthesize, project), project);

    }
    else if (symbol instanceof OCClassSymbol) {
      // Skips the symbol itself, predeclarations, and interfaces that have an implementation for
      // their category name; the inheritor search runs only if that pass was not stopped.
      return symbol.
        processSameSymbols(curSymbol -> curSymbol.equals(symbol) ||
                                        curSymbol.isPredeclaration() ||
                                        ((curSymbol instanceof OCInterfaceSymbol) && (((OCInterfaceSymbol) curSymbol).getImplementation(((OCInterfaceSymbol) curSymbol).getCategoryName(), project) != null)) ||
                                        consume(consumer, curSymbol, project),
                         project) &&
             OCClassInheritorsSearch.search(((OCClassSymbol)symbol), project).forEach(classSymbol -> consume(consumer, classSymbol, project));
    }
    else if (symbol instanceof OCStructSymbol) {
      // The struct's definition element is given to the struct inheritors search as its starting
      // point.
      PsiElement element = symbol.locateDefinition(project);
      Query<OCStructSymbol> query = OCStructInheritorsSearch.search((OCStructSymbol)symbol, element);
      // Results of both forEach calls are ignored, so this branch falls through to return true.
      query.forEach(structSymbol -> consume(consumer, structSymbol, project));
      OCSearchUtil.getRelatedSymbols((OCStructSymbol)symbol, project).forEach(s -> consume(consumer, s, project));
    }

    // A separate if rather than another else branch; every same symbol is reported and a false
    // from the consumer does not stop the walk.
    if (symbol instanceof OCLocalizedStringSymbol) {
      symbol.processSameSymbols(curSymbol -> {
        OCDefinitionsSearch.consume(consumer, curSymbol, project);
        return true;
      }, project);
    }

    return true;
  }

  @Contract("_, null, _ -> true")
  private static boolean consume(final Processor<? super PsiElement> consumer, final OCSymbol subj, @NotNull Project project) {
    if (subj == null) return true;

    PsiElement psi = subj.locateDefinition(project);
    if (psi != null) {
      return consumer.process(psi);
    }
    return true;
  }
}
