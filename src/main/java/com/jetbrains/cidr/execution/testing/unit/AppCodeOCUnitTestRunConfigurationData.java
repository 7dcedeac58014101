/*
 * Per-configuration test data for AppCode runs of XCTest-style targets. It builds console
 * properties and command-line state from the wrapped configuration, reports which test framework
 * the target uses, formats the selected test in Objective-C method notation, and collects test
 * objects for a path through XCTestFramework.
 */
package com.jetbrains.cidr.execution.testing.unit;

import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.Executor;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.util.Function;
import com.jetbrains.cidr.execution.CidrCommandLineState;
import com.jetbrains.cidr.execution.testing.AppCodeTestRunConfiguration;
import com.jetbrains.cidr.execution.testing.CidrTestRunConfiguration;
import com.jetbrains.cidr.execution.testing.CidrTestRunConfigurationData;
import com.jetbrains.cidr.execution.testing.CidrTestScope;
import com.jetbrains.cidr.execution.testing.OCTestUtil;
import com.jetbrains.cidr.execution.testing.xctest.OCTestFrameworkType;
import com.jetbrains.cidr.execution.testing.xctest.OCTestFrameworkTypes;
import com.jetbrains.cidr.execution.testing.xctest.OCUnitRunConfigurationData;
import com.jetbrains.cidr.execution.testing.xctest.OCUnitTestObject;
import com.jetbrains.cidr.xcode.model.PBXTarget;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppCodeOCUnitTestRunConfigurationData extends OCUnitRunConfigurationData<AppCodeTestRunConfiguration> {
    /**
     * Casts every configuration to AppCodeTestRunConfiguration, so passing any other
     * CidrTestRunConfiguration type throws ClassCastException.
     */
    public static final Function<CidrTestRunConfiguration, CidrTestRunConfigurationData> FACTORY =
            runConfiguration -> new AppCodeOCUnitTestRunConfigurationData((AppCodeTestRunConfiguration)runConfiguration);

    AppCodeOCUnitTestRunConfigurationData(@NotNull AppCodeTestRunConfiguration configuration) {
        super(configuration);
    }

    @Override
    @NotNull
    public SMTRunnerConsoleProperties createTestConsoleProperties(@NotNull final Executor executor, @NotNull final ExecutionTarget target) {
        return new AppCodeOCUnitConsoleProperties(myConfiguration, executor, target);
    }

    @Nullable
    public String getTestingFrameworkId() {
        PBXTarget target = myConfiguration.getTarget();
        if (target == null) return null;

        // A target that is neither an XCTest nor an XCUITest bundle has no framework id.
        boolean xctest = target.isXCTestTests();
        boolean uitest = target.isXCUITestTests();
        if (!xctest && !uitest) return null;

        Set<OCTestFrameworkType> frameworks = XCTestFramework.getUsedFrameworks(target);

        if (frameworks.isEmpty()) return null;

        // Quick is checked before Kiwi, so a target using both reports Quick. With neither, the UI
        // test flag decides: a target whose isXCUITestTests is true gives XCUITest even if
        // isXCTestTests is also true.
        if (frameworks.contains(OCTestFrameworkTypes.QUICK)) {
            return "Quick";
        } else if (frameworks.contains(OCTestUtil.FrameworkType.KIWI)) {
            return "Kiwi";
        }
        return uitest ? "XCUITest" : "XCTest";
    }

    @Override
    public CidrCommandLineState createState(
            @NotNull ExecutionEnvironment env,
            @NotNull Executor executor, @Nullable CidrTestScope failedTests) {
        // failedTests may be null and is handed to the state unchanged.
        return new AppCodeOCUnitCommandLineState(myConfiguration, failedTests, env, executor);
    }


    @Override
    @NotNull
    public String formatTestMethod() {
        // Objective-C instance method notation, e.g. suite FooTests with test testBar gives
        // -[FooTests testBar].
        return "-[" + myTestSuite + " " + myTestName + "]";
    }

    @Override
    @NotNull
    public Collection<OCUnitTestObject> collectTestObjects(@NotNull String pathToFind) throws IndexNotReadyException {
        // Searches the configuration's project for test objects under pathToFind, and may throw
        // IndexNotReadyException while indexes are being built.
        return XCTestFramework.collectTestObjects(pathToFind, myConfiguration.getProject(), null);
    }
}
