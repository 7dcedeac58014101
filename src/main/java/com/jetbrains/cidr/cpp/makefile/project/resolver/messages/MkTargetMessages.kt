package com.jetbrains.cidr.cpp.makefile.project.resolver.messages

/**
 * A make target; an implicit one comes from a pattern rule.
 */
data class BuildTarget(val target: String, val isPhony: Boolean, val isImplicit: Boolean) : MakefileAnalysisMessage

/** A line make printed where none was expected. */
data class UnexpectedStdout(val line: String) : MakefileError {
  override val description: String
    get() = line
}

/** An error line make printed where none was expected. */
data class UnexpectedStderr(val line: String) : MakefileError {
  override val description: String
    get() = line
}

/** make ended with an exit code that means failure. */
data class MakeExecutionError(val exitCode: Int) : MakefileError {
  override val description: String
    get() = "make exited with code $exitCode"
}

/** The targets could not be read in full. */
data class TargetsAnalyzerError(val error: String) : MakefileError {
  override val description: String
    get() = error
}
