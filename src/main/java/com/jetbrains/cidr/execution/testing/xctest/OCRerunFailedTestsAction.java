/*
 * Reruns failed tests for these test frameworks, extending the shared rerun action in two ways.
 * getFilter narrows the inherited filter to nodes at the right level for their framework.
 * getElement turns each chosen node into a scope element of class and method names, built through
 * createUnitTestScopeElement, which subclasses can override.
 */
package com.jetbrains.cidr.execution.testing.xctest;

import com.intellij.execution.Location;
import com.intellij.execution.testframework.AbstractTestProxy;
import com.intellij.execution.testframework.Filter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentContainer;
import com.intellij.psi.search.GlobalSearchScope;
import com.jetbrains.cidr.execution.testing.CidrRerunFailedTestsAction;
import com.jetbrains.cidr.execution.testing.CidrTestCommandLineState;
import com.jetbrains.cidr.execution.testing.CidrTestLocation;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCRerunFailedTestsAction extends CidrRerunFailedTestsAction {
  public OCRerunFailedTestsAction(@NotNull ComponentContainer componentContainer, @NotNull CidrTestCommandLineState<?> commandLineState) {
    super(componentContainer, commandLineState);
  }

  @Override
  @NotNull
  protected Filter getFilter(@NotNull Project project, @NotNull GlobalSearchScope searchScope) {
    // The inherited filter is combined with an extra check, and a node is accepted only if both
    // agree.
    Filter filter = super.getFilter(project, searchScope).and(new Filter() {
      @Override
      public boolean shouldAccept(AbstractTestProxy t) {
        Location location = t.getLocation(project, searchScope);
        // Nodes whose location is not a test location are dropped, because the framework type can
        // only be read from the location's scope element.
        if (!(location instanceof CidrTestLocation)) {
          return false;
        }

        OCUnitTestObject testObject = (OCUnitTestObject)((CidrTestLocation)location).getTestScopeElement();
        OCTestFrameworkType frameworkType = testObject.getType();
        // The node's level must match what its framework can run. For XCTEST, which runs single
        // tests, only leaf (method) nodes pass. For QUICK, only non-leaf (suite) nodes pass.
        return frameworkType.isRunningIndividualTestsSupported() == t.isLeaf();
      }
    });
    return filter;
  }

  protected OCUnitTestScopeElement createUnitTestScopeElement(@Nullable String clazz, @Nullable String method) {
    return new OCUnitTestScopeElement(clazz, method);
  }

  @NotNull
  protected CidrTestScopeElement getElement(@NotNull AbstractTestProxy test, Project project) {
    // For a leaf, the class comes from the parent suite node: "MyTests" and "testFoo" give
    // ("MyTests", "testFoo"). A suite node gives (name, null), which means the whole class.
    return test.isLeaf() ? createUnitTestScopeElement(test.getParent().getName(), test.getName()) :
           createUnitTestScopeElement(test.getName(), null);
  }
}
