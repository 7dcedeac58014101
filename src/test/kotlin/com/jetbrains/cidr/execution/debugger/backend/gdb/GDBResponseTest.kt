/*
 * Checks GDBResponse.parse on gdb/MI lines: async and result records with nested tuples and lists,
 * breakpoint records followed by location tuples, stream records with escapes, and malformed lines
 * that must raise ResponseParseException. A last test parses the output of a real gdb in MI mode
 * and is skipped without gdb.
 */
package com.jetbrains.cidr.execution.debugger.backend.gdb

import com.jetbrains.cidr.execution.debugger.backend.FileLocation
import com.jetbrains.cidr.execution.debugger.memory.Address
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.util.concurrent.TimeUnit

class GDBResponseTest {
  @Test
  fun stoppedRecordWithNestedTuplesAndLists() {
    // An exec async record whose frame is a tuple that holds an empty list, args=[].
    val line = "*stopped,reason=\"breakpoint-hit\",bkptno=\"1\",frame={addr=\"0x0000555555555131\",func=\"main\"," +
               "args=[],file=\"a.c\",line=\"3\"},thread-id=\"1\",stopped-threads=\"all\""
    val record = GDBResponse.parse(line) as GDBResponse.AsyncRecord
    assertEquals(GDBResponse.AsyncRecord.Category.exec, record.category)
    assertEquals("stopped", record.type.value)
    val frame = record.resultList.getRequiredTuple("frame")
    assertEquals("main", frame.getString("func"))
    // getRequiredInt reads the line field as given, 3, while the getLocation calls below return
    // 0-based lines.
    assertEquals(3, frame.getRequiredInt("line"))
    // An empty list reads as an empty tuple.
    assertTrue(frame.getRequiredTuple("args").isEmpty())
    assertEquals(listOf("breakpoint-hit"), record.resultList.getAll("reason", String::class.java))
  }

  @Test
  fun resultRecordWithTokenAndListOfResults() {
    val record = GDBResponse.parse("12^done,stack=[frame={level=\"0\"},frame={level=\"1\"}]") as GDBResponse.ResultRecord
    assertEquals(GDBResponse.ResultRecord.Type.done, record.type)
    val stack = record.resultList.getRequiredTuple("stack")
    // The list of frame= results reads as a tuple in which the key repeats, and getAll collects
    // every frame in order.
    assertEquals(listOf(0, 1), stack.getAll("frame", GDBTuple::class.java).map { it.getInt("level", -1) })
    // This record has no token, and the escaped quotes inside the message come back unescaped.
    val error = GDBResponse.parse("^error,msg=\"No symbol \\\"x\\\" in current context.\"") as GDBResponse.Record
    assertEquals("No symbol \"x\" in current context.", error.resultList.getString("msg"))
  }

  @Test
  fun breakpointWithSeveralLocations() {
    // The bkpt tuple is followed by bare location tuples, which getWithSuccessors returns as the
    // second element of the pair.
    val record = GDBResponse.parse("^done,bkpt={number=\"1\",addr=\"<MULTIPLE>\",original-location=\"a.c:7\"}," +
                                   "{number=\"1.1\",addr=\"0x1000\",fullname=\"/src/a.c\",line=\"7\"},{number=\"1.2\",addr=\"0x2000\"}")
      as GDBResponse.ResultRecord
    val withLocations = record.resultList.getWithSuccessors("bkpt", GDBTuple::class.java)!!
    val bkpt = withLocations.first
    val locations = withLocations.second
    // <MULTIPLE> is not an address, so getAddress returns null.
    assertEquals(null, bkpt.getAddress("addr"))
    // file:line text gives a 0-based line, so 7 becomes 6.
    assertEquals(FileLocation("a.c", 6), bkpt.getLocation("original-location"))
    assertEquals(listOf("1.1", "1.2"), locations.map { it.getString("number") })
    // Separate fullname and line fields combine the same way, so 7 again becomes 6.
    assertEquals(FileLocation("/src/a.c", 6), locations[0].getLocation("fullname", "line"))
    assertEquals(Address.fromUnsignedLong(0x2000), locations[1].getRequiredAddress("addr"))
  }

  @Test
  fun streamRecordDecodesEscapesAndUtf8Octets() {
    // Octal escapes are gathered as bytes and read as UTF-8, which gives the é, while \t and \n
    // become a tab and a newline.
    val record = GDBResponse.parse("~\"caf\\303\\251\\tok\\n\"") as GDBResponse.StreamRecord
    assertEquals(GDBResponse.StreamRecord.Category.console, record.category)
    assertEquals("café\tok\n", record.text)
    // a character beyond the basic plane, printed by gdb as it is
    assertEquals("\uD83D\uDE00", (GDBResponse.parse("~\"\uD83D\uDE00\"") as GDBResponse.StreamRecord).text)
  }

  @Test
  fun malformedLinesAreRejected() {
    // The bare prompt, an unknown result class, a missing value, an unclosed string and an
    // unclosed tuple each fail.
    for (line in listOf("(gdb)", "^bogus", "^done,a=", "~\"open", "*stopped,frame={a=\"1\"")) {
      assertThrows(GDBResponse.ResponseParseException::class.java) { GDBResponse.parse(line) }
    }
  }

  @Test
  fun parsesWhatARealGdbPrints() {
    val gdb = System.getenv("PATH").orEmpty().split(File.pathSeparator).map { File(it, "gdb") }.firstOrNull { it.canExecute() }
    assumeTrue(gdb != null)
    val process = ProcessBuilder(gdb!!.path, "-nx", "-q", "--interpreter=mi2").redirectErrorStream(true).start()
    // Closing the writer ends gdb's input after -gdb-exit, so readLines returns once gdb stops.
    process.outputStream.bufferedWriter().use { it.write("-gdb-show version\n-list-features\n-gdb-exit\n") }
    val lines = process.inputStream.bufferedReader().readLines()
    assertTrue(process.waitFor(30, TimeUnit.SECONDS))
    // Blank lines and the (gdb) prompt are dropped first, because parse rejects the prompt.
    val records = lines.filter { it.isNotBlank() && it.trim() != "(gdb)" }.map { GDBResponse.parse(it) }
    // The features value is a list, read here as a tuple.
    val features = records.filterIsInstance<GDBResponse.ResultRecord>().first { it.resultList.getTuple("features") != null }
    assertTrue(features.resultList.getRequiredTuple("features").isNotEmpty())
  }
}
