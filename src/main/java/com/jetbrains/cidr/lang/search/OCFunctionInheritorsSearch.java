/*
 * Finds function symbols that share a name with a given function and are declared in its parent
 * struct's inheriting structs, or in the parent itself. Callers build a SearchParameters from a
 * symbol or declaration and pass it to search, optionally with a map that caches inheritor names
 * per parent across searches. The single registered executor gathers the inheritor names first. It
 * then scans every project symbol with the function name and filters by scope, friendship, parent,
 * file locality and resolved type. Matches go to the consumer straight away, or, when an ordering
 * flag is set, are reduced to one symbol per qualified name and delivered after the scan.
 */
package com.jetbrains.cidr.lang.search;

import com.intellij.openapi.application.QueryExecutorBase;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.CollectionQuery;
import com.intellij.util.EmptyQuery;
import com.intellij.util.Processor;
import com.intellij.util.Query;
import com.intellij.util.QueryFactory;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration;
import com.jetbrains.cidr.lang.symbols.OCQualifiedName;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedName;
import com.jetbrains.cidr.lang.symbols.symtable.OCGlobalProjectSymbolsCache;
import com.jetbrains.cidr.lang.types.OCType;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Queries come only from the INSTANCE singleton, whose executor is registered in the static block
 * at the end of the class.
 */
public class OCFunctionInheritorsSearch extends QueryFactory<OCFunctionSymbol, OCFunctionInheritorsSearch.SearchParameters> {
  /**
   * Instances come from the two factory methods or from getParameters, because the constructor is
   * private; the setters adjust flags afterwards.
   */
  public static class SearchParameters {
    private GlobalSearchScope myScope;
    private Project myProject;
    private String myFunctionName;
    private OCType myType;
    private OCFile myContext;

    /**
     * Qualifier of the searched function's resolved name, or GLOBAL when that name cannot be
     * resolved; the executor compares candidates' parents against it and its inheritors.
     */
    private OCQualifiedName myParentStruct;
    private boolean myIncludeSameSymbols;
    /**
     * Set only for friend functions that are not C++ operators; when true, every candidate is
     * dropped unless friends are included in results.
     */
    private boolean myIsFriend;
    /**
     * When true, inheritor structs are ignored and only the parent itself can match, and only if
     * same symbols are included.
     */
    private boolean myIsFriendOrStatic;
    private boolean myIncludeFriendsInResults;
    private boolean myIncludeOnlyDirectInheritors;
    private boolean myPredefinitionsThenImplementations;
    private boolean myImplementationsThenPredefinitions;

    /**
     * Maps a parent struct name to the inheritor names found for it; filled by the executor and
     * reused when the same parent is searched again.
     */
    private MultiMap<OCQualifiedName, OCQualifiedName> myInheritenceCache;

    public void setIncludeSameSymbols(boolean includeSameSymbols) {
      myIncludeSameSymbols = includeSameSymbols;
    }

    public void setIncludeOnlyDirectInheritors(boolean includeOnlyDirectInheritors) {
      myIncludeOnlyDirectInheritors = includeOnlyDirectInheritors;
    }

    public void setIncludeFriendsInResults(boolean includeFriendsInResults) {
      myIncludeFriendsInResults = includeFriendsInResults;
    }

    public void setPredeclarationsThenImplementations(boolean predeclarationsThenImplementations) {
      myPredefinitionsThenImplementations = predeclarationsThenImplementations;
    }

    public void setImplementationsThenPredeclarations(boolean implementationsThenPredeclarations) {
      myImplementationsThenPredefinitions = implementationsThenPredeclarations;
    }

    /**
     * Leaves myType null, so the executor accepts candidates of any signature.
     */
    public static SearchParameters getSearchFunctionByNameParameters(OCFile context,
                                                                     GlobalSearchScope scope,
                                                                     String name, OCQualifiedName qualifiedNameWithoutArguments) {
      SearchParameters result = new SearchParameters();
      result.myProject = context.getProject();
      result.myContext = context;
      result.myScope = scope;
      result.myFunctionName = name;
      result.myParentStruct = qualifiedNameWithoutArguments;
      return result;
    }

    /**
     * A null type behaves like a search by name; otherwise candidates must have the same type once
     * both are resolved.
     */
    public static SearchParameters getSearchFunctionBySignatureParameters(OCFile context,
                                                                    GlobalSearchScope scope,
                                                                    String name,
                                                                    @Nullable OCType type,
                                                                    OCQualifiedName qualifiedNameWithoutArguments) {
      SearchParameters result = new SearchParameters();
      result.myProject = context.getProject();
      result.myContext = context;
      result.myScope = scope;
      result.myFunctionName = name;
      result.myType = type;
      result.myParentStruct = qualifiedNameWithoutArguments;
      return result;
    }

    private SearchParameters() {}

    @Override
    public String toString() {
      return "SearchParameters{" +
             "myFunctionName='" + myFunctionName + '\'' +
             ", myParentStruct='" + myParentStruct + '\'' +
             ", myType=" + myType +
             ", myContext=" + myContext +
             ", myIncludeSameSymbols=" + myIncludeSameSymbols +
             ", myIsFriend=" + myIsFriend +
             ", myIsFriendOrStatic=" + myIsFriendOrStatic +
             '}';
    }
  }

  public static SearchParameters getParameters(@Nullable OCSymbolWithQualifiedName symbol, @NotNull OCFile context, boolean searchBySignature) {
    // A null symbol yields parameters without a function name, which search turns into an
    // EmptyQuery.
    if (symbol == null) return new SearchParameters();

    final Project project = context.getProject();
    OCQualifiedName parentName = getParentResolvedQualifiedName(symbol, project);

    GlobalSearchScope scope = GlobalSearchScope.allScope(project);
    SearchParameters parameters;
    if (searchBySignature) {
      parameters = SearchParameters.getSearchFunctionBySignatureParameters(context, scope, symbol.getName(), symbol.getType(), parentName);
    } else {
      parameters = SearchParameters.getSearchFunctionByNameParameters(context, scope, symbol.getName(), parentName);
    }
    // Friend operators are excluded, so their results are not suppressed by the friend filter in
    // the executor.
    if (symbol instanceof OCFunctionSymbol && symbol.isFriend() && !((OCFunctionSymbol)symbol).isCppOperator()) {
      parameters.myIsFriend = true;
    }
    parameters.myIsFriendOrStatic = symbol.isFriendOrStatic();
    return parameters;
  }

  private static OCQualifiedName getParentResolvedQualifiedName(OCSymbolWithQualifiedName symbol,
                                                                @NotNull Project project) {
    OCQualifiedName qualifiedName = symbol.getResolvedQualifiedName(OCResolveContext.forSymbol(symbol, project));
    // A null from getQualifier is passed through; the executor treats a null parent separately
    // from GLOBAL.
    return qualifiedName != null  ? qualifiedName.getQualifier() : OCQualifiedName.GLOBAL;
  }

  public static SearchParameters getParameters(OCFunctionDeclaration function, boolean searchBySignature) {
    return getParameters(function.getSymbol(), function.getContainingOCFile(), searchBySignature);
  }

  public static Query<OCFunctionSymbol> search(final SearchParameters parameters) {
    return search(parameters, null);
  }
  public static Query<OCFunctionSymbol> search(final SearchParameters parameters, @Nullable MultiMap<OCQualifiedName, OCQualifiedName> inheritanceCache) {
    // Without a name there is nothing to look up, so no executor runs.
    if (parameters.myFunctionName == null) return new EmptyQuery<>();
    // The cache is stored in the parameters object itself, so it applies to this query and to any
    // later reuse of the same parameters.
    parameters.myInheritenceCache = inheritanceCache;
    return INSTANCE.createQuery(parameters);
  }

  public static Query<OCFunctionSymbol> search(final OCFunctionSymbol function, OCFile context, final boolean searchForSignature) {
    return search(getParameters(function, context, searchForSignature));
  }

  private OCFunctionInheritorsSearch() {}

  private static class DefaultExecutor extends QueryExecutorBase<OCFunctionSymbol, SearchParameters> {

    @Override
    public void processQuery(@NotNull final SearchParameters parameters, @NotNull Processor<? super OCFunctionSymbol> consumer) {
      final GlobalSearchScope scope = parameters.myScope;
      final HashSet<OCQualifiedName> substructs = new HashSet<>();
      final OCQualifiedName parentStruct = parameters.myParentStruct;

      final Project project = parameters.myProject;

      // On a cache hit the struct inheritor search is skipped entirely.
      if (parameters.myInheritenceCache != null && parameters.myInheritenceCache.containsKey(parentStruct)) {
        Collection<OCQualifiedName> cached = parameters.myInheritenceCache.get(parentStruct);
        substructs.addAll(cached);
      }
      else {
        Query<OCStructSymbol> search;
        // Either a direct-only or a transitive inheritor search is run; the cache key is the
        // parent name alone in both cases.
        if (parameters.myIncludeOnlyDirectInheritors) {
          search = OCDirectStructInheritorsSearch.search(parentStruct, scope, parameters.myContext, project);
        }
        else {
          search = OCStructInheritorsSearch.search(parentStruct, scope, parameters.myContext, project);
        }
        for (OCStructSymbol substruct : search.findAll()) {
          // Names are stored without template arguments so they match the dropArguments comparison
          // used for candidates below.
          substructs.add(substruct.getResolvedQualifiedNameWithoutArguments(OCResolveContext.forSymbol(substruct, project)));
        }
        if (parameters.myInheritenceCache != null) {
          parameters.myInheritenceCache.putValues(parentStruct, substructs);
        }
      }

      // For friend or static functions the inheritors do not count; e.g. a static function
      // searched without same symbols gives an empty set, and nothing can match.
      final HashSet<OCQualifiedName> curSubstructs = parameters.myIsFriendOrStatic ? new HashSet<>() : new HashSet<>(substructs);
      if (parameters.myIncludeSameSymbols) curSubstructs.add(parentStruct.dropArguments());

      final HashMap<OCQualifiedName, OCFunctionSymbol> map = new HashMap<>();
      final boolean needSpecificOrder = parameters.myImplementationsThenPredefinitions || parameters.myPredefinitionsThenImplementations;
      // With an ordering flag, results are collected into a map with one symbol per qualified name
      // instead of reaching the consumer. Including same symbols makes the latest symbol win.
      // Otherwise the first symbol is kept, but a stored predeclaration is replaced when
      // implementations come first, and a stored implementation is replaced when predeclarations
      // come first. The lambda always returns true, so the scan is never stopped early in this
      // mode.
      final Processor<? super OCFunctionSymbol> processor = needSpecificOrder ? (Processor<OCFunctionSymbol>)symbol -> {
        OCQualifiedName qualifiedName = symbol.getResolvedQualifiedName(OCResolveContext.forSymbol(symbol, project));
        OCFunctionSymbol old = map.get(qualifiedName);
        if (parameters.myIncludeSameSymbols || old == null
            || old.isPredeclaration() && parameters.myImplementationsThenPredefinitions
            || !old.isPredeclaration() && parameters.myPredefinitionsThenImplementations) {
          map.put(qualifiedName, symbol);
        }
        return true;
      } : consumer;

      final OCFile context = parameters.myContext;
      // Used below to keep file-local functions visible only from the file the search started in.
      final VirtualFile contextFile = context != null ? context.getContainingFile().getVirtualFile() : null;

      // Resolved once in the context file before the scan, so each candidate's type only needs
      // comparing against it.
      OCType resolved = parameters.myType != null ? parameters.myType.resolve(OCResolveContext.forNullablePsi(parameters.myContext, project)) : null;
      // The lookup is limited to symbols named myFunctionName; returning true moves on to the next
      // symbol.
      OCGlobalProjectSymbolsCache.processTopLevelAndMemberSymbols(project, symbol -> {
        ProgressManager.checkCanceled();
        if (symbol instanceof OCFunctionSymbol && scope.accept(symbol.getContainingFile())) {
          OCFunctionSymbol function = (OCFunctionSymbol)symbol;
          // Friends are skipped unless requested, and all candidates are skipped when the searched
          // function is itself a non-operator friend.
          if (!parameters.myIncludeFriendsInResults && (parameters.myIsFriend || function.isFriend())) return true;

          final OCQualifiedName parentName = getParentResolvedQualifiedName(function, project);
          if (parentName == null) {
            // A function with no qualifier matches only when the search parent is the GLOBAL
            // constant itself and GLOBAL was added to the accepted set through same-symbol
            // inclusion.
            if (parentStruct != OCQualifiedName.GLOBAL || !curSubstructs.contains(OCQualifiedName.GLOBAL)) return true;
          } else if (!curSubstructs.contains(parentName.dropArguments())) return true;

          final OCResolveContext resolveContext = OCResolveContext.forSymbol(function, project);
          // A file-local function seen from a different file is skipped, and the scan continues
          // with the next symbol.
          if (function.isLocalInFile(resolveContext) && !Comparing.equal(contextFile, function.getContainingFile())) return true;

          // Only checked for signature searches; a mismatch after resolving skips the candidate.
          if (resolved != null && !function.getType().equalsAfterResolving(resolved, resolveContext)) return true;

          // Each related symbol of the matching function is reported, non-function ones are
          // skipped, and a false from the processor ends the whole scan.
          return function.processSameSymbols(sameSymbol -> {
            if (!(sameSymbol instanceof OCFunctionSymbol)) return true;
            return processor.process((OCFunctionSymbol)sameSymbol);
          }, project);
        }
        return true;
      }, parameters.myFunctionName);

      // A reference check shows whether the collecting map was used; if so, its values are
      // delivered now, in the map's iteration order.
      if (processor != consumer) {
        new CollectionQuery<>(map.values()).forEach(consumer);
      }
    }
  }

  public static final OCFunctionInheritorsSearch INSTANCE = new OCFunctionInheritorsSearch();
  static {
    // Without this registration, queries created by INSTANCE would have no executor.
    INSTANCE.registerExecutor(new DefaultExecutor());
  }
}
