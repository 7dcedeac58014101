/*
 * Creates or finds OCUnit run configurations from a place in Objective-C code.
 * createConfigurationByElement walks up from the element to the nearest file, class or method and
 * keeps it only inside a test class. It then switches to the class implementation and clones the
 * template configuration, bound to a unit-test target that holds that file, before setting class
 * and method. findExistingByElement reuses an existing OCUnit configuration whose class and method
 * names match exactly. mySourceElement keeps the element behind the last created configuration.
 */
package com.jetbrains.cidr.execution.ocunit;

import com.intellij.execution.Location;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.junit.RuntimeConfigurationProducer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.execution.BuildConfiguration;
import com.jetbrains.cidr.xcode.model.PBXNativeTarget;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;
import com.jetbrains.objc.psi.OCClassDeclaration;
import com.jetbrains.objc.psi.OCFile;
import com.jetbrains.objc.psi.OCMethod;
import com.jetbrains.objc.symbols.OCClassSymbol;
import com.jetbrains.objc.symbols.OCImplementationSymbol;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCUnitRunConfigurationProducer extends RuntimeConfigurationProducer implements Cloneable {
  private PsiElement mySourceElement;

  public OCUnitRunConfigurationProducer() {
    super(OCUnitRunConfigurationType.getInstance());
  }

  public PsiElement getSourceElement() {
    return mySourceElement;
  }

  /**
   * Returns -1 for every argument.
   */
  public int compareTo(final Object o) {
    return -1;
  }

  @Override
  protected RunnerAndConfigurationSettings findExistingByElement(final Location location,
                                                                 @NotNull final RunnerAndConfigurationSettings[] existingConfigurations,
                                                                 final ConfigurationContext context) {
    // Only a class or method at the location is matched; any other element gives null, so nothing
    // is reused for it.
    PsiElement psiElement = location.getPsiElement();

    String className;
    String methodName;

    if (psiElement instanceof OCClassDeclaration) {
      className = ((OCClassDeclaration)psiElement).getName();
      methodName = null;
    }
    else if (psiElement instanceof OCMethod) {
      className = ((OCMethod)psiElement).getContainingClass().getName();
      methodName = ((OCMethod)psiElement).getName();
    }
    else {
      return null;
    }

    for (RunnerAndConfigurationSettings configuration : existingConfigurations) {
      if (configuration.getConfiguration() instanceof OCUnitRunConfiguration) {
        OCUnitRunConfiguration runConfiguration = (OCUnitRunConfiguration)configuration.getConfiguration();

        // Comparing.equal treats two nulls as equal, so a class location matches only
        // configurations that have no method set.
        if (Comparing.equal(runConfiguration.getTestClass(), className) &&
            Comparing.equal(runConfiguration.getTestMethod(), methodName)) {
          return configuration;
        }
      }
    }

    return null;
  }

  @Nullable
  @Override
  protected RunnerAndConfigurationSettings createConfigurationByElement(final Location location, final ConfigurationContext context) {
    // A location that is not a PsiLocation gives no test element and no configuration.
    PsiElement testElement = location instanceof PsiLocation ? findTestElement(location.getPsiElement()) : null;
    if (testElement == null) return null;

    final VirtualFile virtualFile;
    final String className;
    final String methodName;

    if (testElement instanceof OCFile) {
      virtualFile = ((OCFile)testElement).getVirtualFile();
      className = null;
      methodName = null;
    }
    else if (testElement instanceof OCClassDeclaration) {
      // The target is looked up by the file of the implementation rather than the file of the
      // given declaration.
      final OCClassDeclaration impl = getImplementation((OCClassDeclaration)testElement);
      virtualFile = impl.getContainingFile().getVirtualFile();
      className = impl.getName();
      methodName = null;
    }
    else if (testElement instanceof OCMethod) {
      final OCMethod method = (OCMethod)testElement;
      final OCClassDeclaration impl = getImplementation(method.getContainingClass());
      virtualFile = impl.getContainingFile().getVirtualFile();
      className = impl.getName();
      methodName = method.getName();
    }
    else {
      return null;
    }

    // Without a backing file there is no target to look up.
    final RunnerAndConfigurationSettings settings = virtualFile == null ? null : setupTestTarget(location.getProject(), context, virtualFile);
    if (settings == null) return null;

    final OCUnitRunConfiguration configuration = (OCUnitRunConfiguration)settings.getConfiguration();
    configuration.setTestClass(className);
    configuration.setTestMethod(methodName);
    // The name is derived after class and method are set so that it reflects them.
    settings.setName(configuration.suggestedName());

    // Set only when a configuration is actually produced; read through getSourceElement.
    mySourceElement = testElement;
    return settings;
  }

  // Falls back to the given declaration when no @implementation definition can be located.
  @NotNull
  private static OCClassDeclaration getImplementation(@NotNull final OCClassDeclaration declaration) {
    final OCClassSymbol symbol = declaration.getSymbol();
    // Each missing step, whether symbol, implementation or located definition, falls back to the
    // given declaration.
    if (symbol == null) return declaration;

    final OCImplementationSymbol impl = symbol.getImplementation();
    if (impl == null) return declaration;

    final OCClassDeclaration implDeclaration = (OCClassDeclaration)impl.locateDefinition();
    if (implDeclaration == null) return declaration;

    return implDeclaration;
  }

  // Returns the test method, test class or first test class of a file enclosing the element.
  @Nullable
  private static PsiElement findTestElement(@Nullable PsiElement each) {
    // Finds the nearest enclosing file, class or method, counting the element itself.
    each = PsiTreeUtil.getNonStrictParentOfType(each, OCFile.class, OCClassDeclaration.class, OCMethod.class);

    if (each instanceof OCFile) {
      // Only direct children are scanned, so the first top-level test class in the file wins.
      final OCClassDeclaration[] classes = PsiTreeUtil.getChildrenOfType(each, OCClassDeclaration.class);
      if (classes != null) {
        for (OCClassDeclaration declaration : classes) {
          if (OCUnitUtil.isTestClass(declaration.getSymbol())) {
            return declaration;
          }
        }
      }
    }
    else if (each instanceof OCClassDeclaration) {
      if (OCUnitUtil.isTestClass(((OCClassDeclaration)each).getSymbol())) {
        return each;
      }
    }
    else if (each instanceof OCMethod) {
      final OCClassDeclaration classDeclaration = ((OCMethod)each).getContainingClass();
      if (OCUnitUtil.isTestClass(classDeclaration.getSymbol())) {
        // A method in a test class that is not itself a test falls back to the whole class.
        return OCUnitUtil.isTestMethod(((OCMethod)each).getSymbol()) ? each : classDeclaration;
      }
    }

    return null;
  }

  @Nullable
  private RunnerAndConfigurationSettings setupTestTarget(@NotNull final Project project,
                                                         @Nullable final ConfigurationContext context,
                                                         @NotNull final VirtualFile virtualFile) {
    final XcodeMetaData metaData = XcodeMetaData.getInstance(project);

    // Only unit-test targets that contain the file qualify, and with none no configuration is
    // made.
    final List<PBXNativeTarget> targets = OCUnitRunConfigurationType.getOCUnitTargets(metaData.getTargetsForFile(virtualFile, PBXNativeTarget.class));
    if (targets.isEmpty()) return null;

    final RunnerAndConfigurationSettings settings = cloneTemplateConfiguration(project, context);
    final OCUnitRunConfiguration config = (OCUnitRunConfiguration)settings.getConfiguration();
    final BuildConfiguration buildConfig = config.getBuildConfiguration();
    // A template whose target is already among the matching targets is kept. Otherwise its
    // defaults are reset from the first matching target.
    if (buildConfig == null || !targets.contains(buildConfig.getTarget())) {
      config.getType().setupDefaults(project, config, targets.get(0));
    }
    return settings;
  }
}
