/*
 * Builds the parser for native-code collapsed-stack profiler dumps. It plugs the name,
 * stack-element and builder mappers into a CollapsedDumpParser, paired with a
 * DummyCallTreeBuilder. Stack frames are read by a reader obtained with getInstance(project), and
 * which reader is used depends on whether DTrace profiling can be used. Rendering reuses the
 * shared NativeCallStackElementRenderer instance.
 */
package com.intellij.profiler.clion

import com.intellij.openapi.project.Project
import com.intellij.profiler.CollapsedDumpParser
import com.intellij.profiler.CollapsedProfilerDumpFileParserBase
import com.intellij.profiler.DummyCallTreeBuilder
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.ui.BaseCallStackElementRenderer
import com.intellij.profiler.ui.NativeCallStackElementRenderer

class NativeCollapsedProfilerDumpFileParser(
        project: Project
) : CollapsedProfilerDumpFileParserBase<BaseCallStackElement>(project) {
    /**
     * A fresh parser and tree builder are created per call; only the stack element reader comes
     * from a getInstance(project) lookup, so repeated calls for one project reach that same
     * lookup.
     */
    override fun createCollapsedParser(project: Project): CollapsedDumpParser<BaseCallStackElement> {
        val stackElementReader = createStackElementReader(project)
        val flameChartBuilder = DummyCallTreeBuilder<BaseCallStackElement>()
        return CollapsedDumpParser(
                flameChartBuilder,
                ElementNameMapper,
                StackElementMapper(stackElementReader),
                ElementBuilderMapper
        )
    }

    override fun createStackElementRenderer(): BaseCallStackElementRenderer = NativeCallStackElementRenderer.INSTANCE

    override val helpId: String = "procedures.profiler"

    private fun createStackElementReader(project: Project): NativeCallStackElementReader {
        // The check is made each time a parser is created, so a change in DTrace availability
        // affects only parsers created afterwards.
        return if (ProfilerRunChecker.isDTraceProfilerCanBeUsed()) {
            NativeCallDTraceCachingStackElementReader.getInstance(project)
        } else {
            NativeCallCachingElementReader.getInstance(project)
        }
    }
}
