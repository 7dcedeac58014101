package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path

/**
 * A clangd for tests in place of the IDE's own build, which is not to be had (the machine's clangd
 * refuses its flags): it answers initialize with the daemon version the client checks, true to the
 * indexer's commands and settings, two entries named after the query to an index query, null to
 * other requests, and writes each message's method and
 * params, one a line, to the file args[0].
 */
object IndexerTestServer {
  @JvmStatic
  fun main(args: Array<String>) {
    val log = File(args[0])
    while (true) {
      var length = 0
      while (true) {
        val line = readLine(System.`in`) ?: return
        if (line.isEmpty()) break
        if (line.startsWith("Content-Length:")) length = line.substringAfter(':').trim().toInt()
      }
      val message = JsonParser.parseString(String(System.`in`.readNBytes(length), Charsets.UTF_8)).asJsonObject
      val method = message.get("method")?.asString ?: continue
      log.appendText("$method ${message.get("params")}\n")
      if (method == "exit") return
      val id = message.get("id") ?: continue
      val result = when (method) {
        "initialize" -> JsonParser.parseString("""{"capabilities":{"experimental":{"clionDaemon":38}}}""")
        "clionIndexerCommand", "clionIndexerMode" -> JsonPrimitive(true)
        "clionSymbols", "clionReferences" -> message.getAsJsonObject("params").get("query").asString.let { query ->
          JsonArray().apply { add("$query (1)"); add("$query (2)") }
        }
        else -> JsonNull.INSTANCE
      }
      val reply = JsonObject().apply { addProperty("jsonrpc", "2.0"); add("id", id); add("result", result) }.toString().toByteArray()
      System.out.write("Content-Length: ${reply.size}\r\n\r\n".toByteArray())
      System.out.write(reply)
      System.out.flush()
    }
  }

  private fun readLine(input: InputStream): String? {
    val line = StringBuilder()
    while (true) {
      val c = input.read()
      if (c < 0) return null
      if (c == '\n'.code) return line.toString().trimEnd('\r')
      line.append(c.toChar())
    }
  }

  /** An executable in [dir] that runs this server writing to [log]; CLANGD_PATH names it. */
  fun script(dir: Path, log: Path): Path {
    val java = Path.of(System.getProperty("java.home"), "bin", "java")
    val script = dir.resolve("clangd")
    Files.writeString(script, "#!/bin/sh\nexec '$java' -cp '${System.getProperty("java.class.path")}' ${IndexerTestServer::class.java.name} '$log'\n")
    script.toFile().setExecutable(true)
    return script
  }
}
