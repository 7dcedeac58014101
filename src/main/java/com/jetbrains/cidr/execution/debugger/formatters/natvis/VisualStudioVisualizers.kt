package com.jetbrains.cidr.execution.debugger.formatters.natvis

import java.io.File

/**
 * The folder with the debugger visualizers (natvis files) of the Visual Studio installed at [home]; null when the
 * installation has none.
 */
fun getVisualStudioDebuggerVisualizersDir(home: File): File? =
  File(home, "Common7${File.separator}Packages${File.separator}Debugger${File.separator}Visualizers").takeIf { it.isDirectory }
