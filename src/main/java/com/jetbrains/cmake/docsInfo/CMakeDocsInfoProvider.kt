/*
 * Reads a bundled JSON resource of CMake command signatures once, when the service is built, and
 * groups it by module. From this it derives two lookups keyed by lowercased command name: a
 * keyword set used for completion, and a signature. Keywords are collected by walking complex,
 * list and choice arguments recursively. Public lookups lowercase their input so that names match
 * these keys.
 */
package com.jetbrains.cmake.docsInfo

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.util.text.StringUtil
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream

@Service
class CMakeDocsInfoProvider() {
  companion object {
    private const val CMAKE_COMMAND_SIGNATURES_FILEPATH = "docsInfo/cmakeCommands.json"
    private const val BUILTIN_MODULE_NAME = "builtin"

    fun getInstance(): CMakeDocsInfoProvider = service<CMakeDocsInfoProvider>()
  }

  /**
   * This must stay above the init block, because Kotlin runs initializers in source order and init
   * reads these modules.
   */
  private val modules: Map<String, CMakeModule> = parseDocs()

  /**
   * When includeBuiltIn is false, only the module named "builtin" is left out.
   */
  fun getModules(includeBuiltIn: Boolean = true): List<CMakeModule> {
    return if (includeBuiltIn) modules.values.toList()
    else modules.filter { it.key != BUILTIN_MODULE_NAME }.values.toList()
  }

  /**
   * Each value is the union of keywords across all variants of a signature. When a command name
   * appears in several modules, associate keeps the last one.
   */
  val keywordsForBuiltInCommands: Map<String, Set<String>>
  private val signaturesByCommandName: Map<String, CMakeSignature>

  init {
    val allCommands = modules.values.flatMap { it.commands.entries }
    keywordsForBuiltInCommands = allCommands.associate { (command, signature) ->
      command to signature.variants
        .flatMapTo(HashSet()) { it.arguments.args.flatMap(::getKeywords) }
    }
    // reversed so that for duplicate command names the first declared signature wins
    signaturesByCommandName = allCommands.reversed().associate { it.key to it.value }
  }

  fun containsSignatureFor(cmdName: String): Boolean = signaturesByCommandName.containsKey(StringUtil.toLowerCase(cmdName))

  fun getSignature(cmdName: String): CMakeSignature? = signaturesByCommandName[StringUtil.toLowerCase(cmdName)]

  /**
   * A complex argument adds its own keyword, if any, to those of its nested arguments. A list
   * argument uses its element type, and a choice argument merges its options.
   */
  private fun getKeywords(arg: CMakeCommandArgument): List<String> {
    return when (arg) {
      is CMakeComplexArgument -> (arg.additionalArguments.flatMap(::getKeywords) + listOfNotNull(arg.keyword))
      is CMakeListArgument -> getKeywords(arg.listType)
      is CMakeChoiceArgument -> arg.options.flatMap(::getKeywords)
      else -> emptyList()
    }
  }

  @OptIn(ExperimentalSerializationApi::class)
  private fun parseDocs(): Map<String, CMakeModule> {
    // The resource path is resolved from the class loader root. If it is missing, the !! throws
    // and the service cannot be created.
    val inputStream = CMakeDocsInfoProvider::class.java.classLoader.getResourceAsStream(CMAKE_COMMAND_SIGNATURES_FILEPATH)
    val signatureDocs = inputStream!!.use { Json.decodeFromStream<CMakeSignaturesDocs>(it) }
    val parser = CMakeSignatureParser()

    val modules = signatureDocs.modules.associate { module ->
      val moduleName = module.moduleName
      // Within one module, command names that are equal after lowercasing keep only the last
      // parsed signature.
      val commands = module.commands.associate { command ->
        StringUtil.toLowerCase(command.commandName) to parser.parseCMakeSignature(command)
      }
      moduleName to CMakeModule(moduleName, commands)
    }
    return modules
  }
}
