/*
 * Collects every transitive inheritor of an Objective-C class or protocol by running the
 * direct-inheritors search over and over as a depth-first worklist. Each step pops a (name,
 * isProtocol) pair, skips pairs already seen, and pushes every direct inheritor it finds, so the
 * walk goes on beneath each of them. Traversal always uses the whole project scope, while only
 * symbols whose file lies in the caller's scope are handed to the consumer. The static search
 * overloads wrap their arguments in SearchParameters and create a query on the singleton factory.
 */
package com.jetbrains.cidr.lang.search;

import com.intellij.openapi.application.QueryExecutorBase;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.Processor;
import com.intellij.util.Query;
import com.intellij.util.QueryFactory;
import com.intellij.util.containers.Stack;
import com.jetbrains.cidr.lang.psi.OCClassDeclaration;
import com.jetbrains.cidr.lang.psi.OCImplementation;
import com.jetbrains.cidr.lang.psi.OCProtocol;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCImplementationSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCProtocolSymbol;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCClassInheritorsSearch extends QueryFactory<OCClassSymbol, OCClassInheritorsSearch.SearchParameters> {
  /**
   * The singleton factory that every static search overload goes through.
   */
  private static final OCClassInheritorsSearch INSTANCE = new OCClassInheritorsSearch();

  static {
    // The executor is registered in the static initializer, so it is in place before any query is
    // created through INSTANCE.
    INSTANCE.registerExecutor(new DefaultExecutor());
  }

  /**
   * Immutable arguments for one transitive search; the class name may be null and is passed to the
   * direct search as it is.
   */
  public static class SearchParameters {
    private final SearchScope myScope;
    private final String myClassName;
    private final Project myProject;
    private final boolean myProtocol;
    /**
     * Passed unchanged to every direct-inheritors search the walk makes.
     */
    private final boolean myPreferImplementations;

    public SearchParameters(@NotNull SearchScope scope,
                            @Nullable String className,
                            boolean isProtocol,
                            @NotNull Project project,
                            boolean preferImplementations) {
      myScope = scope;
      myClassName = className;
      myProtocol = isProtocol;
      myProject = project;
      myPreferImplementations = preferImplementations;
    }

    @NotNull
    public SearchScope getScope() {
      return myScope;
    }

    @Nullable
    public String getClassName() {
      return myClassName;
    }

    @NotNull
    public Project getProject() {
      return myProject;
    }

    public boolean isProtocol() {
      return myProtocol;
    }

    public boolean isPreferImplementations() {
      return myPreferImplementations;
    }
  }

  private OCClassInheritorsSearch() {
  }

  private static class DefaultExecutor extends QueryExecutorBase<OCClassSymbol, SearchParameters> {
    public DefaultExecutor() {
    }

    public void processQuery(@NotNull final SearchParameters p, @NotNull final Processor<? super OCClassSymbol> consumer) {
      final SearchScope scope = p.getScope();
      final Project project = p.getProject();
      // Worklist of (name, isProtocol) pairs still to be expanded; the flag matters because a
      // class and a protocol may share a name.
      final Stack<Pair<String, Boolean>> names = new Stack<Pair<String, Boolean>>();
      // Pairs already expanded, which keeps the walk finite when inheritance forms cycles or
      // reaches one name along several paths.
      final Set<Pair<String, Boolean>> processed = new HashSet<Pair<String, Boolean>>();

      names.push(Pair.create(p.getClassName(), p.isProtocol()));
      while (!names.isEmpty()) {
        ProgressManager.checkCanceled();

        final Pair<String, Boolean> name = names.pop();
        // HashSet.add returns false for a pair seen before, so a protocol adopted along two paths
        // is searched once, not twice.
        if (!processed.add(name)) continue;

        // The whole project is searched rather than p.getScope(), so an inheritor outside the
        // caller's scope is still expanded and its in-scope descendants are reported.
        final Query<OCClassSymbol> search = OCDirectInheritorsSearch.search(name.getFirst(), GlobalSearchScope.allScope(project), project, name.getSecond(), p.isPreferImplementations());

        search.forEach(new Processor<OCClassSymbol>() {
          @Override
          public boolean process(OCClassSymbol symbol) {
            Pair<String, Boolean> classNameAndIsProtocol = Pair.create(symbol.getName(), symbol instanceof OCProtocolSymbol);
            // Each inheritor is pushed before the scope check, so out-of-scope symbols still lead
            // the walk to their own inheritors.
            names.push(classNameAndIsProtocol);

            final VirtualFile file = symbol.getContainingFile();
            // A symbol with no containing file is never reported, though its inheritors are still
            // searched.
            if (file != null && scope.contains(file)) {
              if (!consumer.process(symbol)) {
                return false;
              }
            }
            return true;
          }
        });
      }
    }
  }

  @NotNull
  public static Query<OCClassSymbol> search(@NotNull final OCClassDeclaration aClass) {
    final Project project = aClass.getProject();
    return search(aClass.getName(), aClass instanceof OCProtocol, GlobalSearchScope.allScope(project), project, aClass instanceof OCImplementation);
  }

  @NotNull
  public static Query<OCClassSymbol> search(final OCClassSymbol aClass, final @NotNull Project project) {
    // Same choice as the PSI overload, made from the symbol's type instead of the declaration's.
    return search(aClass.getName(), aClass instanceof OCProtocolSymbol, GlobalSearchScope.allScope(project), project, aClass instanceof OCImplementationSymbol);
  }

  @NotNull
  public static Query<OCClassSymbol> search(@Nullable String className, boolean isProtocol, @NotNull SearchScope scope,
                                            @NotNull Project project, boolean preferImplementations) {
    // Scope comes before the class name here, while the SearchParameters constructor takes the
    // scope first and the name second.
    return INSTANCE.createQuery(new SearchParameters(scope, className, isProtocol, project, preferImplementations));
  }
}
