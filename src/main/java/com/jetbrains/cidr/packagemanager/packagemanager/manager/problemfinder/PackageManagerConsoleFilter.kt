/*
 * Finds missing CMake packages and missing C/C++ headers in CMake console output and attaches an
 * inline button that offers vcpkg fixes. Each incoming line is added to a short rolling buffer,
 * and the joined buffer is run through a CMake subfilter and a header subfilter. Each problem
 * found is given the console's profile and passed to the vcpkg problem solver. Only problems with
 * at least one solution become a highlighted result item whose inlay opens a popup of those
 * solutions.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.manager.problemfinder

import com.intellij.codeInsight.hints.presentation.PresentationFactory
import com.intellij.codeInsight.hints.presentation.PresentationRenderer
import com.intellij.execution.filters.Filter
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.impl.InlayProvider
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.console.CMakeConsoleViewImpl
import com.jetbrains.cidr.packagemanager.bundle.PackageManagerBundle
import com.jetbrains.cidr.packagemanager.fus.PackageManagerCollector
import com.jetbrains.cidr.packagemanager.vcpkg.VcpkgPackageManagerType
import com.jetbrains.cidr.packagemanager.vcpkg.problemfinder.PackageProblemFinder
import com.jetbrains.cidr.packagemanager.vcpkg.service.VcpkgProjectSettings
import java.util.LinkedList

/**
 * Scans CMake console output for missing-package and missing-header messages and attaches an
 * inline button with the fixes that the vcpkg problem solver offers.
 */
internal class PackageManagerConsoleFilter(val project: Project, private val consoleView: CMakeConsoleViewImpl) : Filter {

    private val cmakeProblemFilter = object : Subfilter() {
        override fun applyFilter(accumulator: String): List<PackageProblemFinder.TypeOfPackageProblem> {
            // Both patterns scan the same joined text, so one message can match both, and one
            // package can appear several times across the buffer.
            val groups = cmakePattern.findAll(accumulator) + cmakePattern2.findAll(accumulator)
            // Both patterns capture the package name in the sixth group
            val missing = groups.mapNotNull {
                val packageName = it.groups[6]?.value ?: return@mapNotNull null
                Triple(packageName, it.groups[3]?.value, it.groups[4]?.value)
            }.toList().distinctBy { it.first }
            return missing.map {
                val failed = PackageProblemFinder.TypeOfPackageProblem.CMakePackageFindFailed(it.first)
                failed.setOnResolveEvent(PackageManagerCollector.countReloadCmakeErrorsResolve)
                failed
            }
        }
    }

    private val cppProblemFilter = object : Subfilter() {
        override fun applyFilter(accumulator: String): List<PackageProblemFinder.TypeOfPackageProblem> {
            // Group 1 is the header name; mapNotNull drops matches where the first pattern's
            // optional group did not match. Unlike the CMake subfilter, duplicates are not
            // removed.
            val groups = cppPatterns.flatMap { it.findAll(accumulator).toList() }.mapNotNull { it.groups[1] }
            val missing = groups.map { it.value }
            return missing.map {
                val find = PackageProblemFinder.TypeOfPackageProblem.CPPFileNotFind(it)
                find.setOnResolveEvent(PackageManagerCollector.countBuildProjectErrorResolve)
                find
            }
        }
    }

    /**
     * This order puts CMake problems ahead of header problems in the summary.
     */
    private val filters = arrayOf(
            cmakeProblemFilter,
            cppProblemFilter,
    )

    // Keeps the last few console lines so that messages spanning several lines can be matched
    var accumulator = LinkedList<String>()
    /**
     * Returns null when automatic error detection is off, when no problem is found, or when the
     * profile is unsuitable. Otherwise it returns a result with one item per solvable problem,
     * which may be an empty list.
     */
    override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
        if (!VcpkgProjectSettings.getInstance(project).isAutomaticFoundErrors) {
            return null
        }
        accumulator.add(line)
        if (accumulator.size > COUNT_LINES_IN_ACCUMULATOR) {
            accumulator.removeFirst()
        }
        val summary = arrayListOf<PackageProblemFinder.TypeOfPackageProblem>()
        val output = accumulator.joinToString("\n")
        for (it in filters) {
            summary.addAll(it.applyFilter(output))
        }
        if (summary.isEmpty()) {
            return null
        }
        // Cleared as soon as something matches, even if a later check returns null. Without this,
        // the same message would match again on each of the next lines.
        accumulator.clear()

        val profileInfo = consoleView.profileInfo
        // Preset-based profiles, remote hosts and consoles without profile info get no fixes.
        if (profileInfo == null || profileInfo.profile.fromPreset || profileInfo.environment?.hostMachine?.isRemote == true) return null
        val items = summary.mapNotNull { problem ->
            problem.setProfile(profileInfo)
            val solve = VcpkgPackageManagerType.problemSolver.solveProblem(project, problem, VcpkgProjectSettings.getInstance(project).isAutomaticReloadCMake)
            if (solve.isNotEmpty()) {
                when (problem) {
                    is PackageProblemFinder.TypeOfPackageProblem.CMakePackageFindFailed -> PackageManagerCollector.countReloadCmakeErrorsShow.log()
                    is PackageProblemFinder.TypeOfPackageProblem.CPPFileNotFind -> PackageManagerCollector.countBuildProjectErrorShow.log()
                }
                // The highlight covers the whole line, from offset 0 to entireLength - 1.
                return@mapNotNull PackageManagerErrorResultItem(0, entireLength - 1, project, solve, consoleView as ConsoleViewImpl)
            }
            return@mapNotNull null
        }
        return Filter.Result(items)
    }

    /**
     * Renders the inlay as a hover-styled "problem" label. Its popup lists one action per solve,
     * followed by a do-not-show action bound to this item.
     */
    class PackageManagerErrorResultItem(highlightStartOffset: Int, highlightEndOffset: Int, val project: Project, private val solves: List<PackageProblemFinder.InlineSolveOfProblem>, val consoleView: ConsoleViewImpl)
        : Filter.Result(highlightStartOffset, highlightEndOffset, null), InlayProvider {
        override fun createInlayRenderer(editor: Editor): EditorCustomElementRenderer {
            val factory = PresentationFactory(editor as EditorImpl)
            val popupGroup = DefaultActionGroup()
            solves.forEach { solve ->
                popupGroup.add(SolveAction(solve) { solve.getText() })
            }
            popupGroup.add(DoNotShowAction(this) { PackageManagerBundle.message("toolwindow.problem.do.not.show.this.button.name") })
            // The click handler fetches the focused data context asynchronously and shows the
            // popup once it resolves.
            val button = factory.referenceOnHover(factory.roundWithBackground(factory.smallText(PackageManagerBundle.message("toolwindow.problem.problem.name")))) { e, _ ->
                DataManager.getInstance().dataContextFromFocusAsync.onSuccess(ShowPopupAction(popupGroup, e))
            }
            return PresentationRenderer(button)
        }
    }

    companion object {
        /**
         * With 3, adding a fourth line drops the oldest, so a message can span at most three
         * lines.
         */
        private const val COUNT_LINES_IN_ACCUMULATOR = 3
        private val cmakePattern = Regex("""CMake ((?:Error|Warning)( \(dev\))?)(?: (?:in|at) (.+?)(?::(\d+)( \(.+\))?)?)?:[\S\s]*?Could not find a package configuration file provided by\s*"([^"]*)"""")
        private val cmakePattern2 = Regex("""CMake ((?:Error|Warning)( \(dev\))?)(?: (?:in|at) (.+?)(?::(\d+)( \(.+\))?)?)?:[\S\s]*?Could NOT find\s*([^ ]*)""")
        /**
         * Three compiler message forms for a missing include; each captures the header name in
         * group 1.
         */
        private val cppPatterns = listOf(Regex("""fatal error: (.*)?: No such file or directory"""),Regex("""Cannot open include file: '([^']*)': No such file or directory"""),Regex("""fatal error: '([^']*)' file not found"""))
    }

    /**
     * Receives the buffered lines joined with newlines and returns the problems found in them.
     */
    abstract class Subfilter{
        abstract fun applyFilter(accumulator: String): List<PackageProblemFinder.TypeOfPackageProblem>
    }
}
