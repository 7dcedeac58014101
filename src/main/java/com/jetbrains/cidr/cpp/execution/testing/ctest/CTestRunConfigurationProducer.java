package com.jetbrains.cidr.cpp.execution.testing.ctest;

import com.intellij.execution.Location;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration;
import com.jetbrains.cidr.cpp.cmake.model.CMakeTarget;
import com.jetbrains.cidr.cpp.execution.CMakeAppRunConfiguration;
import com.jetbrains.cidr.cpp.execution.CMakeTargetRunConfigurationBinder;
import com.jetbrains.cidr.execution.testing.CidrTestLocation;
import com.jetbrains.cidr.execution.testing.CidrTestRunConfigurationBaseProducer;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElement;
import com.jetbrains.cidr.execution.testing.CidrTestScopeElementImpl;
import com.jetbrains.cmake.psi.CMakeFile;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CTestRunConfigurationProducer extends
  CidrTestRunConfigurationBaseProducer<CMakeConfiguration, CMakeTarget, CMakeAppRunConfiguration, CidrTestScopeElement> {
  public CTestRunConfigurationProducer() {
    super(CMakeTargetRunConfigurationBinder.INSTANCE);
  }

  @Override
  public @NotNull ConfigurationFactory getConfigurationFactory() {
    return CTestAppRunConfigurationType.getInstance().getFactory();
  }

  @Contract(pure = true)
  @Override
  protected @NotNull PsiElement getElement(@NotNull CidrTestScopeElement testObj) {
    return testObj.getElement();
  }

  @Override
  protected @Nullable CidrTestScopeElement determineScope(@NotNull List<CidrTestScopeElement> objects) {
    return foldScope(objects);
  }

  @Override
  protected @Nullable CidrTestScopeElement determineScope(@NotNull CidrTestScopeElement object) {
    return object;
  }

  @Override
  protected @NotNull List<CidrTestScopeElement> findTestObjects(@NotNull ConfigurationContext context) {
    // mapNotNull drops locations in files that are not CMake files and locations where
    // findTestObject finds nothing, so a context with no matching test gives an empty list rather
    // than null.
    return ContainerUtil.mapNotNull(
      getLocations(context),
      location -> containingFileCanUseFramework(location.getPsiElement()) ? findTestObject(location) : null
    );
  }

  @Contract(pure = true)
  private boolean containingFileCanUseFramework(@NotNull PsiElement element) {
    return element.getContainingFile() instanceof CMakeFile;
  }

  @Override
  protected @Nullable CidrTestScopeElement findTestObject(@NotNull Location<?> location) {
    // Locations from the CTest test tree already hold their scope element, so the project state is
    // not queried for them; a location with another protocol prefix falls through to the lookup
    // below.
    if (location instanceof CidrTestLocation && "ctest://".equals(((CidrTestLocation)location).getProtocolPrefix())) {
      return ((CidrTestLocation)location).getTestScopeElement();
    }

    PsiElement element = location.getPsiElement();
    CidrCTestProjectState service = element.getProject().getService(CidrCTestProjectState.class);
    Collection<CidrCTestProjectTestInfo> tests = service.getTestsAtLocation(element);
    // No test is recorded at this element, and null tells the caller there is no test object at
    // this location.
    if (tests.isEmpty()) {
      return null;
    }

    // Each test becomes a scope element whose two name arguments are both the test name, placed at
    // this element's text offset in its file and given CTestUtil.GENERATOR. For example, two tests
    // recorded at the same element give two elements that foldScope merges into one scope.
    return foldScope(ContainerUtil.map(tests, test -> CidrTestScopeElementImpl.createTestScopeElementForCaching(
            test.getTestName(), null, element.getTextOffset(), test.getTestName(), element.getContainingFile(), null, CTestUtil.GENERATOR)
    ));
  }

  @Override
  public @NotNull String getPatternSeparatorInCommandLine() {
    return ",";
  }

  @Override
  public @NotNull GlobalSearchScope getProjectSourcesScope(@NotNull Project project) {
    return GlobalSearchScope.projectScope(project);
  }
}
