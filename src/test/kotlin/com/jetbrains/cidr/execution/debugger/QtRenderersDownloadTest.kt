/*
 * Serves a JSON listing over a local HTTP server and checks that `downloadQtRenderers` follows it.
 * A "file" entry is fetched from its download_url into the target folder, and a "dir" entry's url
 * is read as a further listing. That listing's files land in a sub-folder named after the entry.
 */
package com.jetbrains.cidr.execution.debugger

import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path

class QtRenderersDownloadTest {
  @Test
  fun `the listed renderers are downloaded with their sub-folders and a missing listing fails`(@TempDir dir: Path) {
    // Port 0 lets the system pick a free port on the loopback address, and the base URL is then
    // built from it.
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val base = "http://${server.address.address.hostAddress}:${server.address.port}"
    val pages = mapOf(
      "/list" to """[{"name":"bridge.py","type":"file","download_url":"$base/raw/bridge.py"},{"name":"sub","type":"dir","url":"$base/sub"}]""",
      "/sub" to """[{"name":"types.py","type":"file","download_url":"$base/raw/types.py"}]""",
      "/raw/bridge.py" to "bridge",
      "/raw/types.py" to "types")
    server.createContext("/") { exchange ->
      val body = pages[exchange.requestURI.path]?.toByteArray()
      // An unknown path gets 404, with -1 meaning no body. A known one gets 200 with its exact
      // byte length.
      exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
      exchange.responseBody.use { if (body != null) it.write(body) }
    }
    server.start()
    try {
      downloadQtRenderers(dir.resolve("qt"), "$base/list")
      assertEquals("bridge", Files.readString(dir.resolve("qt/bridge.py")))
      assertEquals("types", Files.readString(dir.resolve("qt/sub/types.py")))
      // /none has no page, so the listing request gets 404 and the download throws IOException.
      assertThrows<IOException> { downloadQtRenderers(dir.resolve("other"), "$base/none") }
    }
    finally {
      server.stop(0)
    }
  }
}
