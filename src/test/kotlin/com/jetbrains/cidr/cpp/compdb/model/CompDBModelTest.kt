/*
 * Unit tests of compilation-database parsing, macro expansion and event conversion, run without
 * starting the application. CompDBModel.createFromJsonWithMacros returns one result per entry. A
 * result is Success with parsed command objects or a failure type such as MalformedJson,
 * NoCommand, NoCompilerExecutable or MalformedGSON. The tests check how "command" strings and
 * "arguments" lists become a compiler executable and arguments. They also check how parse failures
 * are described, how $NAME$ macros are resolved, and how a result becomes start and finish task
 * events.
 */
package com.jetbrains.cidr.cpp.compdb.model

import com.google.gson.JsonParseException
import com.intellij.openapi.actionSystem.DataContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class CompDBModelTest {
  private fun parse(json: String) = CompDBModel.createFromJsonWithMacros(json)

  @Test
  fun commandIsSplitByShellQuoting() {
    // Shell quoting: the single-quoted path with a space stays one token, and "a b" inside -DX=
    // loses its quotes but stays in the same argument.
    val results = parse("""[{"directory": "/src", "file": "a.cpp", "command": "'/opt/my cc/g++' -DX=\"a b\" -c a.cpp", "output": "a.o"}]""")
    val command = (results.single() as Success).model.commandObjects.single()
    assertEquals(File("/opt/my cc/g++"), command.compilerExecutable)
    // The first token is the compiler, so it is not repeated among the arguments.
    assertEquals(listOf("-DX=a b", "-c", "a.cpp"), command.arguments)
    assertEquals(File("/src"), command.directory)
    assertEquals("a.o", command.output)
  }

  @Test
  fun argumentsListKeepsEachArgumentWhole() {
    // List elements are never split on spaces, but quotes are still removed, so "''" becomes an
    // empty argument.
    val results = parse("""[{"directory": "/src", "file": "b.c", "arguments": ["cc", "-I", "inc dir", "''"]}]""")
    val command = (results.single() as Success).model.commandObjects.single()
    assertEquals(File("cc"), command.compilerExecutable)
    assertEquals(listOf("-I", "inc dir", ""), command.arguments)
  }

  @Test
  fun invalidEntriesComeFirstAndSuccessLast() {
    // The first entry lacks "file", the second is null, and the third's command is only spaces;
    // the blank command yields a Success with no command objects.
    val results = parse("""[{"directory": "/src", "command": "cc a.c"}, null, {"directory": "/src", "file": "c.c", "command": "  "}]""")
    assertEquals(3, results.size)
    assertTrue(results[0] is MalformedJson)
    assertTrue(results[1] is NoCommand)
    assertTrue((results[2] as Success).model.commandObjects.isEmpty())
  }

  @Test
  fun syntaxErrorsTellLineAndColumn() {
    assertTrue(parse("[\n{\"directory\": }]").single() is MalformedGSON)
    // Empty input is reported as MalformedJson, not as a Gson syntax error.
    assertTrue(parse("").single() is MalformedJson)
    val failure = MalformedGSON(JsonParseException("Expected value at line 2 column 15 path $[0].directory"))
    // The description adds a header line and drops the trailing " path $[0].directory".
    assertEquals("Malformed compilation database JSON:\nMalformed JSON: Expected value at line 2 column 15", failure.description)
    val lenient = MalformedGSON(JsonParseException("Use JsonReader.setLenient(true) to accept malformed JSON at line 1 column 3 path $"))
    assertEquals("Malformed JSON at line 1 column 3", lenient.details)
  }

  @Test
  fun macrosExpandFromContextAndParent() {
    // The parent context resolves only SDK.
    val parent = DataContext { if (it == "SDK") "/sdk" else null }
    val context = CompDBContext(cxxCompilerPath = "/usr/bin/g++", projectDir = "/p", parentContext = parent)
    // CXX_COMPILER and PROJECT_DIR come from the context, SDK from the parent, and the unknown
    // NONE expands to nothing, leaving a bare "-I".
    assertEquals("/usr/bin/g++ -I/p/inc -I/sdk -I", expandInString("\$CXX_COMPILER$ -I\$PROJECT_DIR$/inc -I\$SDK$ -I\$NONE$", context))
  }

  @Test
  fun resultsBecomeTaskEvents() {
    // The start event gets "parent" as its parent id, and the finish event reuses the start
    // event's id.
    val (start, finish) = convert(NoCompilerExecutable("f.c", "/d"), "parent")
    assertEquals("parent", start.parentEventId)
    assertEquals(start.eventId, finish.eventId)
    val failure = (finish.operationResult as com.intellij.openapi.externalSystem.model.task.event.FailureResult).failures.single()
    assertEquals("No compiler executable for file 'f.c' in directory '/d'", failure.message)
  }

  @Test
  fun anEmptyArgumentsListFailsOnlyItsOwnEntry() {
    // An empty list has no compiler, which fails only that entry; the next entry still parses.
    val results = parse("""[{"directory": "/src", "file": "a.c", "arguments": []}, {"directory": "/src", "file": "b.c", "arguments": ["cc"]}]""")
    assertTrue(results[0] is NoCompilerExecutable)
    assertEquals(File("cc"), (results[1] as Success).model.commandObjects.single().compilerExecutable)
  }
}
