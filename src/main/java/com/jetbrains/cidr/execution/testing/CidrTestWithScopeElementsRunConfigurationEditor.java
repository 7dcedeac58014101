/*
 * An abstract editor for test run configurations whose scope elements come from a
 * CidrTestWithScopeElementsFramework. It reports indexing through the framework's updater. It
 * gathers strings from the project by passing each test object, together with one shared sorted
 * set, to an optional caller-supplied consumer, which is expected to fill that set. The static
 * collectStringsFromProject wraps this work in OCFieldAdapterForSymbolName.collectAllValues.
 * Subclasses can override consumeTestObjects to change where the test objects come from.
 */
package com.jetbrains.cidr.execution.testing;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.util.Processor;
import com.jetbrains.cidr.execution.CidrBuildConfiguration;
import com.jetbrains.cidr.execution.CidrBuildConfigurationHelper;
import com.jetbrains.cidr.execution.CidrBuildTarget;
import com.jetbrains.cidr.execution.CidrRunConfiguration;
import com.jetbrains.cidr.lang.ui.OCFieldAdapterForSymbolName;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CidrTestWithScopeElementsRunConfigurationEditor<BC extends CidrBuildConfiguration,
                                                        TARGET extends CidrBuildTarget<BC>,
                                                        CONFIGURATION extends CidrRunConfiguration<BC, TARGET>,
                                                        BCH extends CidrBuildConfigurationHelper<BC, TARGET>>
  extends CidrTestWithScopeElementsRunConfigurationEditorBase<BC, TARGET, CONFIGURATION, BCH> {

  /**
   * The source of the test objects and of the updater that isChecking queries.
   */
  private final CidrTestWithScopeElementsFramework<? extends CidrTestScopeElement> myFramework;

  public CidrTestWithScopeElementsRunConfigurationEditor(@NotNull Project project,
                                                         @NotNull BCH configHelper,
                                                         @Nullable CidrTestWithScopeElementsFramework<? extends CidrTestScopeElement> framework) {
    super(project, configHelper);
    myFramework = framework;
  }

  @Override
  protected boolean isChecking() {
    // The constructor accepts a null myFramework; with no framework there is nothing being indexed.
    return myFramework != null && myFramework.getUpdater(myProject).isIndexing();
  }

  @Override
  protected final @NotNull Set<String> collectStringsFromProject(@NotNull Project project,
                                                           @Nullable Consumer<Pair<CidrTestScopeElement, Set<String>>> consumer) {
    // Goes through the overridable consumeTestObjects, so a subclass override also changes the
    // collected strings. The method is final, so this routing cannot be bypassed.
    return collectStringsFromProject(__ -> consumeTestObjects(project, __), project, consumer);
  }

  /**
   * The default source asks the framework for the project's test objects and feeds each one to the
   * processor.
   */
  protected void consumeTestObjects(@NotNull Project project, Processor<? super CidrTestScopeElement> processor) {
    myFramework.consumeTestObjects(project, null, processor);
  }

  public static @NotNull Set<String> collectStringsFromProject(@NotNull Consumer<Processor<? super CidrTestScopeElement>> consumeTestObjects,
                                                               @NotNull Project project,
                                                               @Nullable Consumer<Pair<CidrTestScopeElement, Set<String>>> consumer) {
    // The lambda computes the set of strings, and collectAllValues decides how it is run. An empty
    // set is passed in as the other argument.
    Set<String> componentsFromProject = OCFieldAdapterForSymbolName.collectAllValues(project, Collections.emptySet(), () -> {
      // A disposed project yields an empty set without asking for any test objects.
      if (project.isDisposed()) return Collections.emptySet();
      // A TreeSet keeps the strings sorted and drops duplicates. Only the consumer adds to it, so
      // a null consumer leaves the result empty.
      Set<String> strings = new TreeSet<>();
      consumeTestObjects.accept(testInfo -> {
        if (consumer != null) {
          // The same set instance goes out with every element, so the consumer's additions build
          // up across all test objects.
          consumer.accept(Pair.create(testInfo, strings));
        }
        // Returning true continues the walk over every test object.
        return true;
      });
      return strings;
    });
    return componentsFromProject;
  }
}
