/*
 * Specializes the shared disassembly debugger test for CMake projects. It builds a CMake project
 * fixture on the test data fixture, then an execution fixture on that project fixture, with test
 * data under "projects/debug project/".
 */
package com.jetbrains.cidr.cpp.execution.debugger

import com.jetbrains.cidr.cpp.CPPTestUtil
import com.jetbrains.cidr.cpp.cmake.CMakeProjectFixture
import com.jetbrains.cidr.cpp.execution.CMakeExecutionFixture
import com.jetbrains.cidr.execution.debugger.CidrDebuggingDisasmTest
import com.jetbrains.cidr.execution.debugger.CidrDebuggingFixture
import com.jetbrains.cidr.execution.debugger.CidrDebuggingWithDebugProjectTestCase
import com.jetbrains.cidr.execution.debugger.DebuggerDriverKind
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment

abstract class CLionDebuggingDisasmTest<DEBUGGING_FIXTURE : CidrDebuggingFixture<CMakeExecutionFixture>?>(
    driverKind: DebuggerDriverKind,
    targetName: String = CidrDebuggingWithDebugProjectTestCase.getDefaultTargetName(driverKind)
) : CidrDebuggingDisasmTest<CMakeProjectFixture, CMakeExecutionFixture, DEBUGGING_FIXTURE>(driverKind, targetName, "projects/debug project/") {

    /**
     * Recomputed on every read; the cast throws if the test C++ environment is not a
     * CidrToolEnvironment.
     */
    protected val environment: CidrToolEnvironment
        get() = CPPTestUtil.getTestCPPEnvironment() as CidrToolEnvironment

    override fun createProjectFixture(): CMakeProjectFixture {
        return CMakeProjectFixture(myTestDataFixture)
    }

    override fun createExecutionFixture(): CMakeExecutionFixture {
        // Casts the inherited project fixture, so the one made by createProjectFixture must
        // already exist when this runs.
        return CMakeExecutionFixture(myProjectFixture as CMakeProjectFixture)
    }
}
