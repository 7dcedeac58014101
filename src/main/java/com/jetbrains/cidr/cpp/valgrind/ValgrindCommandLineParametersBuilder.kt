package com.jetbrains.cidr.cpp.valgrind

import com.intellij.util.execution.ParametersListUtil

/**
 * The options valgrind runs with: the user's analysis options, one --suppressions option per file,
 * then memcheck's report as XML into the output file (valgrind takes the last of repeated options).
 */
class ValgrindCommandLineParametersBuilder {
  fun build(analysisOptions: String, suppressionFiles: List<String>, outputFilePath: String): MutableList<String> {
    val parameters = ParametersListUtil.parse(analysisOptions).toMutableList()
    suppressionFiles.mapTo(parameters) { "--suppressions=$it" }
    parameters += listOf("--tool=memcheck", "--xml=yes", "--xml-file=$outputFilePath")
    return parameters
  }

  /**
   * Appends --name=value unless the parameters already give the option: then it is true only when
   * they give it the same value.
   */
  fun tryAppend(name: String, value: String, parameters: MutableList<String>): Boolean {
    val given = parameters.lastOrNull { it.substringBefore('=') == name } ?: return parameters.add("$name=$value")
    return given.substringAfter('=', "") == value
  }
}
