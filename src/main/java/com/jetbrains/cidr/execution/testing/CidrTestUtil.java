/*
 * Static helpers that let test run configurations build command-line test patterns and look up
 * project symbols. Pattern building hands off to CidrTestExecutionUtil. It supplies the
 * framework's test objects for each file and a check on whether the file symbol tables are loaded.
 * createFilePattern picks between a single reference string for the whole file and an explicit
 * test list, based on a registry flag. Symbol lookup walks the project's cached top-level symbols
 * by name, filters them by class, and for class symbols filters again by category. The methods
 * share no state.
 */
package com.jetbrains.cidr.execution.testing;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.psi.PsiFile;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.PluginUtils;
import com.jetbrains.cidr.lang.OCLanguageUtils;
import com.jetbrains.cidr.lang.symbols.OCQualifiedName;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbolKind;
import com.jetbrains.cidr.lang.symbols.cpp.OCNamespaceSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedName;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.symtable.FileSymbolTablesCache;
import com.jetbrains.cidr.lang.symbols.symtable.OCGlobalProjectSymbolsCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public final class CidrTestUtil {
  /**
   * Visits only the direct members of a namespace symbol, stopping early when the processor
   * returns false. Returns false when the symbol is not a namespace or when the processor stopped
   * the walk. Returns true when every member was accepted.
   */
  public static boolean processNamespaceRecursively(@NotNull OCSymbol symbol, @NotNull Processor<? super OCSymbol> processor) {
    // Both checks must hold: a symbol of type OCNamespaceSymbol whose kind is not NAMESPACE falls
    // through and returns false.
    if (symbol instanceof OCNamespaceSymbol && symbol.getKind() == OCSymbolKind.NAMESPACE) {
      List<OCSymbol> membersList = ((OCNamespaceSymbol)symbol).getMembersList();
      // A namespace with a null member list counts as fully processed and returns true.
      if (membersList != null) {
        for (OCSymbol nsSymbol : membersList) {
          if (!processor.process(nsSymbol)) {
            return false;
          }
        }
      }
      return true;
    }
    return false;
  }

  @NotNull
  public static String getAsPatternForCommandLine(@NotNull Project project,
                                                  @NotNull CidrTestWithScopeElementsFramework<? extends CidrTestScopeElement> framework,
                                                  @NotNull Supplier<? extends CidrTestScope> emptyTestScopeProducer,
                                                  @NotNull CidrTestScope testScope,
                                                  @NotNull ProgressIndicator progress) {
    // Each file is passed through tryGetOCFile before the framework is asked for its test objects.
    // The symbols-loaded check is a supplier, so it is evaluated only when the delegate calls it,
    // not at this call.
    return CidrTestExecutionUtil.getAsPatternForCommandLine(project,
                                                            __ -> framework.getTestObjects(OCLanguageUtils.tryGetOCFile(__)).values(),
                                                            emptyTestScopeProducer,
                                                            () -> FileSymbolTablesCache.areSymbolsLoaded(project),
                                                            testScope,
                                                            progress);
  }

  @Nullable
  public static String getCanonicalNameFromSymbol(@NotNull OCSymbolWithQualifiedName namespaceSymbol, @NotNull OCResolveContext context) {
    // When the qualified name cannot be resolved in this context, the result is null. Otherwise it
    // is the full name with its template parameters replaced by the empty string.
    OCQualifiedName namespaceQName = namespaceSymbol.getResolvedQualifiedName(context);
    return namespaceQName == null
           ? null
           : CidrTestBaseUtil.replaceTemplateParamTo(namespaceQName.getFullName(context), "");
  }

  @NotNull
  public static String createFilePattern(@NotNull CidrTestWithScopeElementsFramework<? extends CidrTestScopeElement> framework,
                                         @NotNull Supplier<? extends CidrTestScope> emptyTestScopeProducer,
                                         @NotNull PsiFile file,
                                         @NotNull Predicate<CidrTestScopeElement> filter) {
    // When the flag is on, the pattern is the file reference "all-tests(" plus the file URL plus
    // ")". When it is off, the pattern is built from the file's test objects and filtered by the
    // predicate; the filter applies only in that case.
    return filePatternAsRef()
           ? createFilePatternAsRef(framework, file)
           : CidrTestExecutionUtil.createFilePatternAsTestList(framework.getTestObjects(file).values(), emptyTestScopeProducer, filter);
  }

  public static boolean filePatternAsRef() {
    // True only when the registry key is enabled and PluginUtils.hasAppCode() is false.
    return Registry.is("cidr.test.framework.filePatternAsRef") && !PluginUtils.hasAppCode();
  }

  @NotNull
  public static String createFilePatternAsRef(@NotNull CidrTestWithScopeElementsFramework<? extends CidrTestScopeElement> framework,
                                              @NotNull PsiFile file) {
    // Refreshes the framework's test list for this file, or schedules a refresh if it cannot wait.
    // The returned string names only the file's URL, not any individual test.
    framework.updateTestsListOrScheduleUpdateIfCannotWait(file);
    return "all-tests(" + file.getVirtualFile().getUrl() + ")";
  }

  @Nullable
  public static <T extends OCSymbol> T findSymbol(@Nullable String name, @Nullable Class<T> clazz, @NotNull Project project) {
    // Collects every match and then keeps the first, so an empty search gives null.
    return ContainerUtil.getFirstItem(findSymbols(name, clazz, project), null);
  }

  @NotNull
  public static <T extends OCSymbol> List<T> findSymbols(@Nullable String name, @Nullable Class<T> clazz, @NotNull Project project) {
    List<T> result = new ArrayList<>();

    OCGlobalProjectSymbolsCache.processTopLevelSymbols(project, symbol -> {
      if (clazz == null || clazz.isInstance(symbol)) {
        // When clazz is null nothing is checked here, so T is whatever type the caller declared.
        @SuppressWarnings("unchecked") T t = (T)symbol;
        result.add(t);
      }
      // Always returning true keeps the cache walk going, so every match is collected.
      return true;
    }, name);

    return result;
  }

  @NotNull
  @Unmodifiable
  public static List<OCClassSymbol> findClassSymbols(@Nullable String name, @Nullable String category, @NotNull Project project) {
    List<OCClassSymbol> result = findSymbols(name, OCClassSymbol.class, project);

    // Objects.equals makes a null category match only symbols whose category name is also null.
    return ContainerUtil.findAll(result, symbol -> Objects.equals(symbol.getCategoryName(), category));
  }
}
