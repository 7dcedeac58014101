/*
 * Builds a small CMake PSI tree by hand and checks what the IDE's registered rename processors
 * queue for it. The stub classes give only the navigation the processor reads: parents, children,
 * argument siblings, the literal of an argument and its project. The headless application is
 * started and a project opened before any element is made, because every argument reports that
 * project. Renaming a target reference must queue only the matching `add_executable` argument.
 * Renaming a function must also queue a macro whose name differs only in case, but not an
 * unrelated function or a plain `helper(x)` call.
 */
package com.jetbrains.cmake.refactoring

import com.intellij.idea.startApplication
import com.intellij.lang.ASTNode
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.PsiElementBase
import com.intellij.psi.search.LocalSearchScope
import com.intellij.psi.tree.IElementType
import com.intellij.refactoring.rename.RenamePsiElementProcessor
import com.jetbrains.cmake.psi.CMakeArgument
import com.jetbrains.cmake.psi.CMakeArgumentImplMixin
import com.jetbrains.cmake.psi.CMakeCommand
import com.jetbrains.cmake.psi.CMakeCommandArguments
import com.jetbrains.cmake.psi.CMakeElement
import com.jetbrains.cmake.psi.CMakeFunctionCommand
import com.jetbrains.cmake.psi.CMakeLiteral
import com.jetbrains.cmake.psi.CMakeMacroCommand
import com.jetbrains.cmake.psi.CMakeRoutine
import com.jetbrains.cmake.psi.CMakeTokenTypes
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** The registered rename processor renames a target at its definitions and a function at every function or macro of its name. */
class CMakeRenameElementProcessorTest {
  /**
   * AST node stub whose only content is its element type, here `LITERAL`, handed to the argument
   * mixin.
   */
  private class Node(private val type: IElementType) : ASTNode {
    override fun getElementType() = type
  }

  /**
   * Leaf with fixed text and a parent, used for command names and routine keywords.
   */
  private class Text(private val source: String, private val owner: PsiElement?) : PsiElementBase() {
    override fun getText() = source
    override fun getParent() = owner
  }

  /**
   * `arguments`, `previous` and `next` are set by `Command`'s init; reading the parent before that
   * throws `UninitializedPropertyAccessException`.
   */
  private class Argument(private val source: String, private val project: Project) : CMakeArgumentImplMixin(Node(CMakeTokenTypes.LITERAL)) {
    lateinit var arguments: Arguments
    var previous: Argument? = null
    var next: Argument? = null
    /**
     * The literal shares the argument's text and points back to it, so going from argument to
     * literal and back returns the same argument.
     */
    private val literal = object : PsiElementBase(), CMakeLiteral {
      override fun getText() = this@Argument.source
      override fun getArgument(): CMakeArgument = this@Argument
    }

    override fun getCMakeLiteral(): CMakeLiteral = literal
    override fun getText() = source
    override fun getParent(): PsiElement = arguments
    override fun getPrevSibling(): PsiElement? = previous
    override fun getNextSibling(): PsiElement? = next
    override fun getProject() = project
    /**
     * Returns the source text, so a failing map comparison prints argument texts.
     */
    override fun toString() = source
  }

  /**
   * The argument list of one command; its children are the arguments in source order.
   */
  private class Arguments(val list: List<Argument>, private val command: PsiElement) : PsiElementBase(), CMakeCommandArguments {
    override fun getCMakeArgumentList(): List<CMakeArgument> = list
    override fun getParent() = command
    override fun getChildren(): Array<PsiElement> = list.toTypedArray()
  }

  /**
   * A command whose first child is its name leaf and whose second child is the argument list.
   */
  private open class Command(name: String, texts: List<String>, project: Project) : PsiElementBase(), CMakeCommand {
    private val nameElement = Text(name, this)
    val args = texts.map { Argument(it, project) }
    private val arguments = Arguments(args, this)

    init {
      // `zipWithNext` links each argument to its successor. For `app, main.c` this gives `app.next
      // = main.c` and `main.c.previous = app`, while the first argument's `previous` and the last
      // argument's `next` stay null.
      args.zipWithNext { a, b -> a.next = b; b.previous = a }
      // Runs after `arguments` is built, so every argument's parent is the one list object
      // returned by `getCMakeCommandArguments`.
      args.forEach { it.arguments = arguments }
    }

    override fun getFirstChild(): PsiElement = nameElement
    override fun getChildren(): Array<PsiElement> = arrayOf(nameElement, arguments)
    override fun getCMakeCommandArguments(): CMakeCommandArguments = arguments
  }

  private class FunctionCommand(texts: List<String>, project: Project) : Command("function", texts, project), CMakeFunctionCommand {
    /**
     * No end command; the routines here consist only of a definition and its body.
     */
    override fun getCMakeEndFunctionCommand() = null
  }

  private class MacroCommand(texts: List<String>, project: Project) : Command("macro", texts, project), CMakeMacroCommand {
    override fun getCMakeEndMacroCommand() = null
  }

  /**
   * The children are the keyword leaf, the definition, then the body commands. The name is the
   * definition's first argument text, for example `helper` for `function(helper arg)`.
   */
  private class Routine(keyword: String, private val definition: Command, body: List<Command>) : PsiElementBase(), CMakeRoutine {
    private val children = arrayOf<PsiElement>(Text(keyword, this), definition, *body.toTypedArray())
    override fun getChildren() = children
    override fun getFirstArgument(): CMakeArgument? = definition.firstArgument
    override fun getName(): String? = definition.firstArgument?.text
  }

  /**
   * Root of the tree; wrapped in a `LocalSearchScope` so the processor searches every element
   * below it.
   */
  private class Script(private val elements: List<PsiElement>) : PsiElementBase(), CMakeElement {
    override fun getChildren() = elements.toTypedArray()
  }

  @Test
  fun `renaming a target reference queues its definitions only, renaming a function every routine of its name in any case`(@TempDir dir: Path) {
    // The application must run before a project can be opened and before extension points can be
    // read.
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val app = Command("add_executable", listOf("app", "main.c"), project)
    val core = Command("add_library", listOf("core", "STATIC", "core.c"), project)
    val link = Command("target_link_libraries", listOf("app", "PRIVATE", "core"), project)
    val function = FunctionCommand(listOf("helper", "arg"), project)
    val macro = MacroCommand(listOf("HELPER"), project)
    val other = FunctionCommand(listOf("unrelated"), project)
    // Three target commands, three routines and a plain call `helper(x)`, which invokes the
    // function but is not a definition.
    val script = Script(listOf(app, core, link,
                               Routine("function", function, listOf(Command("message", listOf("\${arg}"), project))),
                               Routine("macro", macro, emptyList()), Routine("function", other, emptyList()),
                               Command("helper", listOf("x"), project)))
    // Every rename processor registered with the platform, in registration order.
    val processors = ExtensionPointName<RenamePsiElementProcessor>("com.intellij.renamePsiElementProcessor").extensionList
    // `single` fails the test if no processor claims the element or more than one does.
    fun processorFor(element: PsiElement) = processors.single { it.canProcessElement(element) }

    // `main.c`, the source file argument of `add_executable`, is claimed by no processor.
    assertTrue(processors.none { it.canProcessElement(app.args[1]) })
    // The map starts with the renamed element itself, in the form the platform passes it to
    // `prepareRenaming`.
    val targetRenames = mutableMapOf<PsiElement, String>(link.args[0] to "tool")
    processorFor(link.args[0]).prepareRenaming(link.args[0], "tool", targetRenames, LocalSearchScope(script))
    // The reference in `target_link_libraries` is replaced by the `add_executable` definition, and
    // `core` and the other arguments stay untouched.
    assertEquals(mapOf<PsiElement, String>(app.args[0] to "tool"), targetRenames)

    val routineRenames = mutableMapOf<PsiElement, String>(function.args[0] to "util")
    processorFor(function.args[0]).prepareRenaming(function.args[0], "util", routineRenames, LocalSearchScope(script))
    // `HELPER` is queued despite the case difference, while `unrelated` and the call `helper(x)`
    // are not.
    assertEquals(mapOf<PsiElement, String>(function.args[0] to "util", macro.args[0] to "util"), routineRenames)
  }
}
