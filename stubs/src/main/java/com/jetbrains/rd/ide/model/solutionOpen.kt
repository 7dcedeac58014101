// Stand-in for the host's generated rd solution-open model: how the backend is asked to open a solution.
package com.jetbrains.rd.ide.model

abstract class RdSolutionDescription

class RdCLionSolution(val name: String, val location: String) : RdSolutionDescription()

abstract class RdSolutionOpenStrategy

class RdOpenSolution(val solution: RdSolutionDescription, val forceRestore: Boolean) : RdSolutionOpenStrategy()

data class RdConfigurationAndPlatform(val configuration: String, val platform: String)
