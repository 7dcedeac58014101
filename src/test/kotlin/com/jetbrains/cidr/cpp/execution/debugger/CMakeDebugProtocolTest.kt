/*
 * Checks the CMake debug wire format through the process's static banner reader, packet reader and
 * packet writer, against packets laid out by a local helper the way the server sends them.
 */
package com.jetbrains.cidr.cpp.execution.debugger

import com.jetbrains.cidr.cpp.execution.debugger.CMakeDebugConstants.CMakePacketType
import com.jetbrains.cidr.cpp.execution.debugger.CMakeDebugConstants.CMakeTargetStopReason
import com.jetbrains.cidr.cpp.execution.debugger.CMakePackets.CMakePacketCsCreateBreakpoint
import com.jetbrains.cidr.cpp.execution.debugger.CMakePackets.CMakePacketScTargetStopped
import com.jetbrains.cidr.cpp.execution.debugger.CMakePackets.CMakeParsePacketException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class CMakeDebugProtocolTest {
  /** A packet as the server sends it: ints little-endian, strings by their UTF-8 length. */
  private fun packet(type: CMakePacketType, vararg fields: Any): ByteArray {
    val payload = ByteArrayOutputStream()
    // Writes one little-endian 32-bit int; a string goes out as such an int holding its byte
    // count, followed by its UTF-8 bytes.
    fun int(value: Int) = payload.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array())
    for (field in fields) {
      if (field is Int) int(field) else (field as String).toByteArray().let { int(it.size); payload.writeBytes(it) }
    }
    val header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(type.ordinal).putInt(payload.size()).array()
    return header + payload.toByteArray()
  }

  @Test
  fun `the banner, a stop with its backtrace and a request go over the wire`() {
    // The expected banner ends with a NUL; a different banner makes readBanner throw.
    CMakeDebugProcess.readBanner(ByteArrayInputStream("Sysprogs High-Level Debug Protocol\u0000".toByteArray()))
    assertThrows<RuntimeException> { CMakeDebugProcess.readBanner(ByteArrayInputStream("Another Debug Protocol of some size\u0000".toByteArray())) }

    val stop = packet(CMakePacketType.scTargetStopped, CMakeTargetStopReason.Breakpoint.ordinal, 7, "",
                      2, 1, "helper", "/src/cmake/helper.cmake", 12, 1, "arg", 0, "", "/src/CMakeLists.txt", 3, 0)
    val read = CMakeDebugProcess.readPacket(ByteArrayInputStream(stop)) as CMakePacketScTargetStopped
    assertEquals(CMakeTargetStopReason.Breakpoint to 7, read.stopReason to read.intArg)
    assertEquals(listOf("helper" to 12, "" to 3), read.backtrace.map { it.function to it.line1 })
    assertEquals(listOf("arg"), read.backtrace[0].args)

    val sent = ByteArrayOutputStream()
    CMakeDebugProcess.sendPacket(sent, CMakePacketCsCreateBreakpoint("/src/CMakeLists.txt", 5))
    assertEquals(packet(CMakePacketType.csCreateBreakpoint, "/src/CMakeLists.txt", 5).toList(), sent.toByteArray().toList())
  }

  @Test
  fun `a packet cut short is a parse error that carries what was read`() {
    val whole = packet(CMakePacketType.scBreakpointCreated, 4)
    // The whole packet is 12 bytes; keeping 10 and rewriting the length to 2 gives a consistent
    // header with a payload too short for its int.
    val cut = whole.copyOf(8 + 2).also { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).putInt(4, 2) }
    val error = assertThrows<CMakeParsePacketException> { CMakeDebugProcess.readPacket(ByteArrayInputStream(cut)) }
    assertNotNull(error.payload)
    // Keeping 9 bytes leaves the stream short of the 4 payload bytes the header announces.
    assertThrows<CMakeParsePacketException> { CMakeDebugProcess.readPacket(ByteArrayInputStream(whole.copyOf(9))) }
  }
}
