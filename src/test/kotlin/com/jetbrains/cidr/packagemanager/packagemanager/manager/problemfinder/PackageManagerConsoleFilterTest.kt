/*
 * Drives the console filter that package managers contribute to CMake output, using a registered
 * vcpkg manager whose problem finder links the zlib package to the header zlib.h and the CMake
 * package ZLIB. The provider is fetched from the console filter extension point and asked for
 * filters for a plain console and a CMake console. Error lines then go through the single CMake
 * filter in a fixed order, because matching keeps state between calls. Turning off automatic error
 * detection in the project settings at the end shows that it disables matching. The manager is
 * unregistered in finally because the model service is application-wide.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.manager.problemfinder

import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.idea.startApplication
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.psi.search.GlobalSearchScope
import com.jetbrains.cidr.cpp.cmake.CMakeSettings
import com.jetbrains.cidr.cpp.cmake.console.CMakeConsoleViewImpl
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeProfileInfo
import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGPackageManager
import com.jetbrains.cidr.packagemanager.vcpkg.problemfinder.PackageProblemFinder
import com.jetbrains.cidr.packagemanager.vcpkg.service.VcpkgPackageManagerModelService
import com.jetbrains.cidr.packagemanager.vcpkg.service.VcpkgProjectSettings
import com.jetbrains.cidr.toolchains.EnvironmentProblems
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class PackageManagerConsoleFilterTest {
  @Test
  fun missingPackagesInCMakeOutputGetTheFixOfAManagerThatProvidesThem(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val manager = VCPKGPackageManager("main", dir.resolve("vcpkg"))
    // The hint lists zlib.h as a header and ZLIB as a CMake package name of zlib, so an error
    // naming either should point to this manager.
    manager.problemFinder.set(PackageProblemFinder(listOf(PackageProblemFinder.PackageManagerTriggerHint("zlib", listOf("zlib.h"), listOf("ZLIB")))))
    // Registered so the filter can find a manager that provides the missing package; removed again
    // in finally.
    VcpkgPackageManagerModelService.getInstance().add(manager)
    try {
      // A Debug profile rooted in the temporary directory, used only to build the CMake console
      // below.
      val profile = CMakeProfileInfo(CMakeSettings.Profile("Debug"), dir.toFile(), null, EnvironmentProblems())
      // the host asks every registered provider for the filters of a console; only CMake consoles get this one
      val provider = ConsoleFilterProvider.FILTER_PROVIDERS.extensionList.filterIsInstance<PackageManagerConsoleFilterProvider>().single()
      val scope = GlobalSearchScope.allScope(project)
      // A plain console gets no filter from this provider.
      assertEquals(0, provider.getDefaultFilters(ConsoleViewImpl(project, true), project, scope).size)
      val filter = provider.getDefaultFilters(CMakeConsoleViewImpl(project, profile), project, scope).single()

      // the message spans lines: the first alone matches nothing, the package name arrives on the next
      assertNull(filter.applyFilter("CMake Error at CMakeLists.txt:3 (find_package):", 50))
      val line = "  Could not find a package configuration file provided by \"ZLIB\" with any"
      val item = filter.applyFilter(line, 120)!!.resultItems.single() as PackageManagerConsoleFilter.PackageManagerErrorResultItem
      // The item covers offsets 0 to 119, one short of the end offset 120 passed in.
      assertEquals(0 to 119, item.highlightStartOffset to item.highlightEndOffset)
      // the buffer was emptied, so the same message is not offered twice
      assertNull(filter.applyFilter(line, 120))
      // A compiler's missing-header error matches zlib.h against the hint and yields one result
      // item.
      assertEquals(1, filter.applyFilter("main.cpp:1:10: fatal error: 'zlib.h' file not found", 60)!!.resultItems.size)
      // a problem no manager knows is matched but offers nothing
      assertEquals(0, filter.applyFilter("main.cpp:2:10: fatal error: 'png.h' file not found", 60)!!.resultItems.size)

      // With automatic error detection off, the filter matches nothing, even a line that matched
      // above.
      VcpkgProjectSettings.getInstance(project).isAutomaticFoundErrors = false
      assertNull(filter.applyFilter("main.cpp:1:10: fatal error: 'zlib.h' file not found", 60))
    }
    finally {
      VcpkgPackageManagerModelService.getInstance().remove(manager)
    }
  }
}
