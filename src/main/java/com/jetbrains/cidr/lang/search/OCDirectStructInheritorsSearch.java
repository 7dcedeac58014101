/*
 * Query factory for the direct C++ inheritors of a struct or class, identified by its qualified
 * name and sharing the parameter type of the struct inheritors search. The executor first gathers
 * the base's short name together with every alias name reachable from it into a set. It then scans
 * all top-level and member symbols in the project. A struct is reported when its file is in scope
 * and one of its base classes carries a name from that set and also resolves to a struct with
 * exactly the requested qualified name.
 */
package com.jetbrains.cidr.lang.search;

import com.intellij.openapi.application.QueryExecutorBase;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;
import com.intellij.util.Query;
import com.intellij.util.QueryFactory;
import com.jetbrains.cidr.lang.psi.OCStructLike;
import com.jetbrains.cidr.lang.symbols.OCQualifiedName;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;
import com.jetbrains.cidr.lang.symbols.symtable.OCGlobalProjectSymbolsCache;
import com.jetbrains.cidr.lang.types.OCStructType;
import com.jetbrains.cidr.lang.types.OCType;
import com.jetbrains.cidr.lang.types.visitors.names.OCDumbTypeNameVisitor;

import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

public class OCDirectStructInheritorsSearch extends QueryFactory<OCStructSymbol, OCStructInheritorsSearch.SearchParameters> {
  public static final OCDirectStructInheritorsSearch INSTANCE = new OCDirectStructInheritorsSearch();

  static {
    INSTANCE.registerExecutor(new DefaultSearcher());
  }

  private OCDirectStructInheritorsSearch() {
  }

  /**
   * The struct's name is resolved in its own PSI context, and the search covers the whole project.
   */
  public static Query<OCStructSymbol> search(OCStructLike struct) {
    Project project = struct.getProject();
    return search(struct.getSymbol().getResolvedQualifiedName(OCResolveContext.forPsi(struct)),
                  GlobalSearchScope.allScope(project),
                  struct.getContainingFile(),
                  project);
  }

  public static Query<OCStructSymbol> search(OCQualifiedName structName, GlobalSearchScope scope, @NotNull PsiFile file, Project project) {
    return INSTANCE.createQuery(new OCStructInheritorsSearch.SearchParameters(scope, structName, file, project));
  }

  private static class DefaultSearcher extends QueryExecutorBase<OCStructSymbol, OCStructInheritorsSearch.SearchParameters> {

    @Override
    public void processQuery(@NotNull final OCStructInheritorsSearch.SearchParameters p, @NotNull final Processor<? super OCStructSymbol> consumer) {
      final GlobalSearchScope scope = p.getScope();
      final OCQualifiedName superName = p.getStructName();
      // Without a base name there is nothing to match, so the query yields nothing.
      if (superName == null || superName.getName() == null) return;

      final HashSet<String> aliases = new HashSet<String>();

      // Walks alias names recursively: each new name is recorded and its alias names are fed back
      // into the same processor. The set check ends cycles, e.g. A aliased to B and B to A: A is
      // added, B is added, and A is then already present.
      final Processor<String> processor = new Processor<String>() {
        public boolean process(String s) {
          if (!aliases.contains(s)) {
            aliases.add(s);
            OCGlobalProjectSymbolsCache.processAliasNamesForType(p.getProject(), s, this);
          }
          return true;
        }
      };

      // Starts alias collection from the unqualified name; the qualified name is checked only
      // later, after resolving.
      processor.process(superName.getName());

      OCGlobalProjectSymbolsCache.processTopLevelAndMemberSymbols(p.getProject(), new Processor<OCSymbol>() {
        private boolean acceptsStruct(OCStructSymbol symbol) {
          // The scope test runs first so that base classes are only computed for structs in scope.
          if (scope.accept(symbol.getContainingFile())) {
            OCResolveContext context = OCResolveContext.forSymbol(symbol, p.getProject());

            for (final OCType base : symbol.getBaseCppClasses(context)) {
              ProgressManager.checkCanceled();
              // A cheap match on the type's name against the alias set filters out most bases
              // before resolve is called.
              if (aliases.contains(new OCDumbTypeNameVisitor(0, p.getProject()).getName(base))) {
                final OCType resolve = base.resolve(context);
                if (resolve instanceof OCStructType) {
                  for (final OCStructSymbol baseSymbol : ((OCStructType)resolve).getStructs()) {
                    // The full qualified-name comparison rejects a base that only shares the short
                    // name, such as one with the same name in another namespace.
                    if (Comparing.equal(superName, baseSymbol.getResolvedQualifiedName(context))) {
                      return true;
                    }
                  }
                }
              }
            }
          }

          return false;
        }

        public boolean process(OCSymbol symbol) {
          ProgressManager.checkCanceled();
          if (symbol instanceof OCStructSymbol) {
            // Structs that don't match return true so the scan of the project's symbols continues.
            if (!acceptsStruct((OCStructSymbol)symbol)) {
              return true;
            }
            // The consumer's answer is returned, so false ends the whole symbol scan.
            return consumer.process((OCStructSymbol)symbol);
          }
          return true;
        }
      }, null);
    }
  }
}
