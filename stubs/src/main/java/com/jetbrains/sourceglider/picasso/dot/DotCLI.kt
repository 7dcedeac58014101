// Stand-in for the sourceglider engine's DotCLI: renders a DOT graph with the Graphviz dot program.
package com.jetbrains.sourceglider.picasso.dot

object DotCLI {
  /** The graph rendered in the format dot takes after -T (svg, png, ...). */
  @JvmStatic
  fun run(dot: String, format: String): ByteArray {
    val process = ProcessBuilder("dot", "-T$format").start()
    process.outputStream.use { it.write(dot.toByteArray()) }
    val output = process.inputStream.use { it.readBytes() }
    val error = process.errorStream.use { it.readBytes().decodeToString() }
    check(process.waitFor() == 0) { "dot failed: $error" }
    return output
  }
}
