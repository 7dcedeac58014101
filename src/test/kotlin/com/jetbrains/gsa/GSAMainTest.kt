/*
 * Runs `GSAMain` on a temporary directory of Java classes whose `// rule:` comments give grammar
 * productions. It then checks the echo summary and that a class without a rule is left as it was.
 * Finally it compiles the rewritten classes together with the generated `Parser` and `LexerConsts`
 * using the system Java compiler, loads them into a fresh class loader and parses token sequences
 * by reflection.
 */
package com.jetbrains.gsa

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.URLClassLoader
import java.nio.file.Path
import javax.tools.ToolProvider
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText

class GSAMainTest {
  @Test
  fun generatesAParserThatParsesByTheRulesOfTheNonterminalClasses(@TempDir dir: Path) {
    val grammar = dir.resolve("grammar/g").createDirectories()
    grammar.resolve("Expr.java").writeText("package g;\n\npublic class Expr {\n  // rule: Term PLUS Expr | Term\n}\n")
    grammar.resolve("Term.java").writeText("package g;\n\npublic class Term {\n  // rule: NUMBER | LPAREN Expr RPAREN\n}\n")
    grammar.resolve("Util.java").writeText("package g;\n\npublic class Util {\n}\n")
    val gen = dir.resolve("gen")

    GSAMain.main(arrayOf("-package", "g", "-echo", "echo.txt", "-genDir", gen.toString(), grammar.toString()))

    // Only the two classes with a rule are counted; `Util` is not.
    assertEquals(2, GSAMain.classes)
    assertEquals("package g;\n\npublic class Util {\n}\n", grammar.resolve("Util.java").readText())
    // Tokens are numbered from 1 in alphabetical order: `LPAREN`, `NUMBER`, `PLUS`, `RPAREN`.
    assertEquals("Nonterminals:\n  g.Expr ::= Term PLUS Expr | Term\n  g.Term ::= NUMBER | LPAREN Expr RPAREN\n" +
                 "Tokens:\n  LPAREN = 1\n  NUMBER = 2\n  PLUS = 3\n  RPAREN = 4\n",
                 grammar.resolve("echo.txt").readText())

    // the rewritten classes and the generated Parser/LexerConsts compile and parse together
    val out = dir.resolve("out")
    val sources = listOf("Expr.java", "Term.java", "Util.java").map { grammar.resolve(it) } +
                  listOf(gen.resolve("Parser.java"), gen.resolve("LexerConsts.java"))
    // Exit status 0 means all five sources compiled; `getSystemJavaCompiler` returns null when no
    // JDK compiler is present.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.toString(), *sources.map { it.toString() }.toTypedArray()))
    URLClassLoader(arrayOf(out.toUri().toURL())).use { loader ->
      val kind = { name: String -> loader.loadClass("g.LexerConsts").getField(name).getInt(null) }
      val parser = loader.loadClass("g.Parser")
      // Builds a `Parser` over the token kinds and asks whether they parse as the named
      // nonterminal.
      val parse = { tokens: List<String>, nonterm: String ->
        parser.getMethod("parse", String::class.java)
          .invoke(parser.getConstructor(IntArray::class.java).newInstance(tokens.map(kind).toIntArray()), nonterm) as Boolean
      }
      // `Term PLUS Expr`, where the final `Expr` is a `Term` of the form `LPAREN Expr RPAREN`
      // around `NUMBER`.
      assertTrue(parse(listOf("NUMBER", "PLUS", "LPAREN", "NUMBER", "RPAREN"), "Expr"))
      // `Term PLUS` must be followed by an `Expr`.
      assertFalse(parse(listOf("NUMBER", "PLUS"), "Expr"))
      // No `Term` production contains `PLUS`.
      assertFalse(parse(listOf("NUMBER", "PLUS", "NUMBER"), "Term"))
    }
  }
}
