/*
 * Tests a replaying connection built from a text trace of one request/response pair. A request
 * that matches the recorded one gets the recorded reply, framed with a Content-Length header. A
 * non-ASCII reply is framed by its UTF-8 byte count. A request that differs from the recording
 * leaves a pair of texts in diffMessages.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ReplayingServerConnectionTest {
  private val request = """{"jsonrpc":"2.0","id":1,"method":"textDocument/hover","params":{"line":3}}"""
  private val response = """{"jsonrpc":"2.0","id":1,"result":"int x"}"""
  /**
   * Trace in the layout the provider parses: a header line, then an indented Request line and
   * Response line.
   */
  private val trace = "CLIENT-SERVER HISTORY\n  Request: $request\n  Response: $response\n"

  /**
   * Writes one framed message and reads the input to end of stream, turning each byte into its own
   * char. A multi-byte UTF-8 character therefore arrives as several chars. The header uses
   * message.length, which equals the byte count only for ASCII requests like these.
   */
  private fun send(provider: ReplayingServerConnectionProvider, message: String): String {
    val connection = provider.create()!!
    connection.outputStream!!.write("Content-Length: ${message.length}\r\n\r\n$message".toByteArray())
    val input = connection.inputStream!!
    return buildString { while (true) { val b = input.read(); if (b < 0) break; append(b.toChar()) } }
  }

  @Test
  fun matchingRequestGetsTheRecordedResponse() {
    val provider = ReplayingServerConnectionProvider(trace)
    assertEquals("Content-Length: ${response.length}\r\n\r\n$response", send(provider, request))
    assertNull(provider.diffMessages)
  }

  @Test
  fun nonAsciiResponseIsSentAsUtf8WithItsByteLength() {
    val reply = """{"jsonrpc":"2.0","id":1,"result":"größe π"}"""
    val provider = ReplayingServerConnectionProvider(trace.replace(response, reply))
    // Each received char holds exactly one byte, so mapping the chars back to bytes and decoding
    // them as UTF-8 recovers the text; "ö" arrives as two chars and becomes one character again.
    val received = String(send(provider, request).map { it.code.toByte() }.toByteArray(), Charsets.UTF_8)
    // The header must count UTF-8 bytes, and that count is larger than reply.length here.
    assertEquals("Content-Length: ${reply.toByteArray().size}\r\n\r\n$reply", received)
  }

  @Test
  fun differingRequestIsReportedAsADiff() {
    val provider = ReplayingServerConnectionProvider(trace)
    // Changes only the line number from 3 to 4, so the diff is confined to that field.
    send(provider, request.replace("\"line\":3", "\"line\":4"))
    val diff = provider.diffMessages
    assertNotNull(diff)
    // The diff texts are reformatted: they show "line": 3 with a space after the colon, while the
    // raw request had none.
    assertEquals(true, diff!!.first.contains("\"line\": 3"))
    assertEquals(true, diff.second.contains("\"line\": 4"))
  }
}
