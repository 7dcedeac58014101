/*
 * Finds C++20 module declarations in source files and publishes them, with standard-library
 * modules, to the clangd language service. getModuleName lexes a file from the top and takes the
 * first `module` or `export module` declaration that ends in a semicolon, stopping at the first
 * real declaration. tryAddModuleWithoutCompileCommand uses that name to add a module to a
 * CppModulesState. updateModuleMap then reads the state, sends names, compile commands and
 * preprocessor entries to the started service, and pushes two generated module map documents.
 * Rehighlighting comes last, after both documents are sent.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.settings

import com.intellij.cidr.cpp.lexer.CidrLexer
import com.intellij.cidr.cpp.lexer.CidrLexerSettings
import com.intellij.cidr.cpp.lexer.CidrLexerUtils
import com.intellij.openapi.application.backgroundWriteAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.tree.TokenSet
import com.jetbrains.cidr.CidrLog
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.LanguageUtils
import com.jetbrains.cidr.lang.OCLanguageStandard
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Cpp20Module
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

object CppModulesStateUtil {

  /**
   * Headers listed under the single std.core module that getModuleMapImpl writes when MSVC ships
   * prebuilt std IFC files.
   */
  private val ALL_STD_CORE_HEADERS = mutableListOf(
    "cstddef",
    "limits",
    "cfloat",
    "cstdint",
    "new",
    "typeinfo",
    "exception",
    "initializer_list",
    "csignal",
    "cstdlib",
    "stdexcept",
    "system_error",
    "utility",
    "tuple",
    "optional",
    "variant",
    "any",
    "bitset",
    "type_traits",
    "ratio",
    "chrono",
    "ctime",
    "atomic",
    "typeindex",
    "array",
    "list",
    "forward_list",
    "vector",
    "deque",
    "queue",
    "stack",
    "map",
    "set",
    "unordered_map",
    "unordered_set",
    "iterator",
    "algorithm",
    "execution",
    "functional",
    "string_view",
    "string",
    "cctype",
    "cwctype",
    "cwchar",
    "cstdlib",
    "cuchar",
    "locale",
    "codecvt",
    "clocale",
    "iosfwd",
    "iostream",
    "ios",
    "streambuf",
    "istream",
    "ostream",
    "iomanip",
    "sstream",
    "fstream",
    "cstdio",
    "complex",
    "numeric",
    "valarray",
    "random",
    "cmath"
  )

  /**
   * Tokens that end the header scan in getModuleName: every C++ keyword except the three module
   * keywords, plus braces and return. A module declaration is found only if it comes before any of
   * these, so a file whose first keyword is, say, `int` is never treated as a module.
   */
  private val myStopTokens by lazy {
    val tokenTypeProvider = LanguageUtils.getInstance().tokenTypeProvider
    val all = TokenSet.andNot(
      tokenTypeProvider.CPP_KEYWORDS,
      TokenSet.create(
        tokenTypeProvider.EXPORT_MODULE_KEYWORD,
        tokenTypeProvider.IMPORT_MODULE_KEYWORD,
        tokenTypeProvider.MODULE_KEYWORD
      )
    )
    TokenSet.orSet(
      all,
      TokenSet.create(
        tokenTypeProvider.LBRACE,
        tokenTypeProvider.RBRACE,
        tokenTypeProvider.RETURN_KEYWORD
      )
    )
  }

  fun areCpp20ModulesEnabled(): Boolean {
    return Registry.`is`("clion.clang.clangd.enable.cpp20.modules")
  }

  /**
   * Extension test only, and case-sensitive: "a.cppm" matches, "a.CPPM" does not.
   */
  fun isCpp20ModuleFile(fileName: String): Boolean {
    return fileName.endsWith(".ixx")
           || fileName.endsWith(".cppm")
           || fileName.endsWith(".mxx")
  }

  /**
   * @param filePath path without ending 'sep'
   */
  fun maybeCpp20ModuleFile(filePath: String): Boolean {
    // Also accepts ordinary C++ source extensions, since these can hold module units; nothing is
    // read, so a true result means only "worth scanning".
    return isCpp20ModuleFile(filePath)
           || filePath.endsWith(".cpp")
           || filePath.endsWith(".cc")
           || filePath.endsWith(".cxx")
  }

  /**
   * Returns null when no document is available for the file, without lexing anything.
   */
  private suspend fun getModuleName(moduleVFile: VirtualFile, isImpl: Ref<Boolean>): String? {
    val sequence = readAction {
      FileDocumentManager.getInstance().getDocument(moduleVFile)?.immutableCharSequence
    }
    if (sequence != null) {
      return getModuleName(sequence, isImpl)
    }
    return null
  }

  /**
   * Walks tokens until a declaration is accepted, a stop token is met, or input ends; isImpl is
   * set only when a name is returned. Example: "export module a.b:p;" sets hadExport, then parses
   * "a.b:p" and sees ';', so it returns "a.b:p" with isImpl false. A global module fragment
   * "module;" fails the name parse, and the loop resumes at ';' and keeps scanning for the real
   * declaration.
   */
  @JvmStatic
  fun getModuleName(text: CharSequence, isImpl: Ref<Boolean>): String? {
    val tokenTypeProvider = LanguageUtils.getInstance().tokenTypeProvider
    val cidrLexer = CidrLexer(CidrLexerSettings
      .forLanguage(CLanguageKind.CPP)
      .allowAvailabilityExpression()
      .allowGccAutoType()
      .allowMsvcExtensions()
      .allowNullabilityKeywords()
      .setLanguageStandard(OCLanguageStandard.latestCpp())
      .build(), tokenTypeProvider)
    cidrLexer.start(text)

    var tt = cidrLexer.tokenType
    var hadExport = false
    while (tt != null) {
      if (tt == tokenTypeProvider.EXPORT_MODULE_KEYWORD) {
        hadExport = true
        tt = CidrLexerUtils.goToNextSignificantToken(cidrLexer)
      } else if (isAtModuleKeyword(cidrLexer)) {
        val moduleName = parseModuleName(cidrLexer)
        // No advance here: parseModuleName already moved past the module keyword, so the loop
        // makes progress and re-examines the token where parsing stopped.
        tt = cidrLexer.tokenType
        if (moduleName != null && tt == tokenTypeProvider.SEMICOLON) {
          isImpl.set(!hadExport)
          return moduleName
        }
      }
      else if (myStopTokens.contains(tt)) {
        return null
      } else {
        // Any other token clears the flag, so `export` counts only when the module keyword follows
        // it directly.
        hadExport = false
        tt = CidrLexerUtils.goToNextSignificantToken(cidrLexer)
      }
    }

    return null
  }

  /**
   * The lexer may give `module` as a plain identifier, so both token forms are accepted.
   */
  private fun isAtModuleKeyword(cidrLexer: CidrLexer): Boolean = run {
    val tt = cidrLexer.tokenType
    tt == cidrLexer.tokenTypeProvider.MODULE_KEYWORD
    || (tt == cidrLexer.tokenTypeProvider.IDENTIFIER
        && "module" == cidrLexer.tokenText)
  }

  /**
   * Builds the name from the tokens after the keyword and leaves the lexer on the next significant
   * token, which the caller checks for ';'. Returns null when no identifier follows, e.g. for
   * "module;".
   */
  private fun parseModuleName(cidrLexer: CidrLexer): String? {
    assert(isAtModuleKeyword(cidrLexer))
    CidrLexerUtils.goToNextSignificantToken(cidrLexer)

    val sb = StringBuilder()
    if (!parseNamePart(cidrLexer, sb)) return null
    if (!parseColonPart(cidrLexer, sb)) return null

    // skip trailing spaces
    if (!CidrLexerUtils.isAtSignificantToken(cidrLexer))
      CidrLexerUtils.goToNextSignificantToken(cidrLexer)

    return sb.toString()
  }

  /**
   * Optional partition: a single colon checked on the token right after the name, then one more
   * name part, e.g. "m" plus ":part" gives "m:part". Returns false only when the colon is not
   * followed by an identifier.
   */
  private fun parseColonPart(cidrLexer: CidrLexer, sb: StringBuilder): Boolean {
    val tt = cidrLexer.tokenType
    if (tt == cidrLexer.tokenTypeProvider.COLON) {
      sb.append(cidrLexer.tokenText)
      cidrLexer.advance()
      if (!parseNamePart(cidrLexer, sb)) return false
    }
    return true
  }

  /**
   * Requires an identifier first, then takes identifiers and dots in any order, e.g. "std.core".
   */
  private fun parseNamePart(cidrLexer: CidrLexer, sb: StringBuilder): Boolean {
    if (cidrLexer.tokenType != cidrLexer.tokenTypeProvider.IDENTIFIER) return false
    var tt = cidrLexer.tokenType
    while (tt == cidrLexer.tokenTypeProvider.IDENTIFIER
           || tt == cidrLexer.tokenTypeProvider.DOT) {
      sb.append(cidrLexer.tokenText)
      cidrLexer.advance()
      tt = cidrLexer.tokenType
    }
    return true
  }

  /**
   * Returns silently if the project is disposed, has no provider, or the service has not started.
   */
  suspend fun updateModuleMap(state: CppModulesState, project: Project) {
    if (project.isDisposed) {
      return
    }

    val provider = ClangLanguageServiceProvider.getProvider(project) ?: return
    val service = provider.ifStarted ?: return
    val converter = service.urlConverter

    val moduleNames = ArrayList<String>()
    val moduleCCParams = ArrayList<ClionCompileCommandParams>()
    val modulePPDefines = ArrayList<PPEntry>()
    // Sorting by source path fixes the order of the three parallel lists below. The list is
    // mutable because getAsCpp20ModuleMapImpl sorts it in place.
    val modules = state.byPath { it.values }
      .sortedBy { it.sourcePath }.toMutableList()
    for (cppModule in modules) {
      // Modules without a compile command stay out of the mapping notification but still appear in
      // the C++20 module map written below.
      cppModule.compileCommand?.let {
        moduleNames.add(cppModule.name)
        moduleCCParams.add(it)
        modulePPDefines.add(cppModule.ppDefines)
      }
    }
    service.notifyModuleMappingChanged(moduleNames, moduleCCParams, modulePPDefines)

    // update custom cpp20 module map
    service.notifyDocumentChanged(VirtualFileManager.constructUrl("file", service.context.cpp20ModuleMapPath), 
                                  getAsCpp20ModuleMapImpl(converter, modules))
    // update project module map
    service.notifyDocumentChanged(VirtualFileManager.constructUrl("file", service.context.moduleMapPath), 
                                  getModuleMapImpl(project))

    // Enabled when any module exists, including ones with no compile command.
    service.context.setCpp20ModulesEnabled(modules.isNotEmpty())

    // rehighlight
    backgroundWriteAction {
      ClangdSettings.rehighlight()
    }
  }

  /**
   * Returns an empty map when the project has no header search paths. On Windows, a built-in path
   * ending in "include" whose sibling "ifc" folder holds std.core.ifc gets five fixed std modules;
   * e.g. "C:/VS/include" is checked against "C:/VS/ifc". Otherwise the built-in header folders are
   * listed instead.
   */
  private fun getModuleMapImpl(project: Project): String {
    val sb = StringBuilder()

    val headersSearchPaths = ClangUtils.headerSearchPathsForProject(project) ?: return sb.toString()
    // target std modules if they exist
    var hasStdModules = false
    if (SystemInfo.isWindows) {
      // under msvc extract them from the built-in header (only for now)
      for (headerSearchPath in headersSearchPaths) {
        if (!headerSearchPath.isBuiltInHeaders) continue
        if (headerSearchPath.path.endsWith("include")) {
          // hardcoded embedded IFC folder on Windows/msvc
          val ifcPath = Paths.get(File(headerSearchPath.path).parentFile.absolutePath, "ifc")
          if (Files.exists(ifcPath)) {
            if (!hasStdCoreIfc(ifcPath)) continue
            hasStdModules = true
            // under msvc extract them from the built-in header (only for now)
            val includePath = FileUtil.toSystemIndependentName(headerSearchPath.path)

            appendStdModule(sb, includePath, "std.regex", mutableListOf("regex"))
            appendStdModule(sb, includePath, "std.filesystem", mutableListOf("filesystem"))
            appendStdModule(sb, includePath, "std.memory", mutableListOf("memory"))
            appendStdModule(sb, includePath, "std.threading",
                            mutableListOf("atomic", "condition_variable", "future", "mutex", "shared_mutex", "thread"))
            appendStdModule(sb, includePath, "std.core", ALL_STD_CORE_HEADERS)
          }
        }
      }
    }

    if (!hasStdModules) {
      // import all headers from built-in headers
      val uniqueIncludes = HashSet<String>()
      for (headerSearchPath in headersSearchPaths) {
        if (!headerSearchPath.isBuiltInHeaders) continue
        // Skips paths that cannot be listed, since listFiles returns null for them.
        val files = File(headerSearchPath.path).listFiles() ?: continue
        val includePath = FileUtil.toSystemIndependentName(headerSearchPath.path)

        for (child in files) {
          val childName = child.name
          if ("__std_clang_module".contentEquals(childName)) {
            appendStdModule(sb, includePath, "std", mutableListOf("__std_clang_module"))
          }
          else if (!child.isDirectory
                   && !childName.contains(".")
                   && !childName.startsWith("__")
                   && !uniqueIncludes.contains(childName)
          ) {
            uniqueIncludes.add(childName)
            appendStdModule(sb, includePath, "std.clionInternalModule.$childName", mutableListOf(childName))
          }
        }
      }
    }
    return sb.toString()
  }

  /**
   * Sorts the caller's list in place by name, with false before true for isImpl, so each name's
   * interface unit comes first. The stable sort keeps the caller's path order among equal entries.
   * Only that first entry gets a map block; the others are counted as duplicates.
   */
  @JvmStatic
  fun getAsCpp20ModuleMapImpl(converter: ClangUrlConverter, modules: MutableList<Cpp20Module>): String {
    modules.sortWith { lhs, rhs ->
      if (lhs.name == rhs.name) {
        lhs.isImpl.compareTo(rhs.isImpl)
      }
      else {
        lhs.name.compareTo(rhs.name)
      }
    }
    val processedModules = HashMap<String, MutableList<Cpp20Module>>()
    val builder = StringBuilder()
    for (cppModule in modules) {
      val prevModules = processedModules.computeIfAbsent(cppModule.name) { ArrayList() }
      prevModules.add(cppModule)
      if (prevModules.size == 1) {
        builder.append("module ")
          .append(cppModule.name)
          .append(" {\n")
        // support WSL path when it is required
        val modulePath = converter.fixWslPathWhenRequired(cppModule.sourcePath)
        builder.append("  header \"")
          .append(modulePath)
          .append("\"\n")
        builder.append("}\n")
      }
    }
    val moduleMapStr = builder.toString()

    // check for duplicates and show a warning if there are any
    val warnings = StringBuilder()
    // Example warning for three units named "a": "Module 'a': 3 duplicates in x.cppm, y.cpp and 1
    // more". The count includes the unit that was mapped. Warnings come out in HashMap order.
    for (similarModules in processedModules.values) {
      if (similarModules.size > 1) {
        if (warnings.isNotEmpty()) warnings.append("\n")
        warnings.append("Module '")
          .append(similarModules[0].name)
          .append("': ")
          .append(similarModules.size)
          .append(" duplicates in ")
        for (i in 0 until minOf(2, similarModules.size)) {
          if (i > 0) warnings.append(", ")
          warnings.append(File(similarModules[i].sourcePath).name)
        }
        if (similarModules.size > 2) {
          warnings.append(" and ").append(similarModules.size - 2).append(" more")
        }
      }
    }
    if (warnings.isNotEmpty()) {
      CidrLog.LOG.warn(warnings.toString())
    }

    return moduleMapStr
  }


  /**
   * Either architecture's Release folder is enough.
   */
  private fun hasStdCoreIfc(ifcPath: Path): Boolean {
    return Files.exists(Paths.get(ifcPath.toString(), "x64", "Release", "std.core.ifc"))
           || Files.exists(Paths.get(ifcPath.toString(), "x86", "Release", "std.core.ifc"))
  }

  /**
   * Writes one block, e.g. `module std.memory {` then `header "<includePath>/memory"` and a
   * closing brace. Paths are joined with "/", so callers pass system-independent paths.
   */
  private fun appendStdModule(sb: StringBuilder,
                              includePath: String,
                              moduleName: String,
                              headers: MutableList<String>) {
    sb.append("module ")
      .append(moduleName)
      .append(" {\n")
    for (header in headers) {
      sb.append("  header \"")
        .append(includePath)
        .append("/")
        .append(header)
        .append("\"\n")
    }
    sb.append("}\n")
  }

  suspend fun tryAddModuleWithoutCompileCommand(state: CppModulesState, moduleFile: Path) {
    // Looks up the VFS file on the IO dispatcher without a refresh; returns if it is not found.
    val srcFile = withContext(Dispatchers.IO) {
      VfsUtil.findFile(moduleFile, false)
    } ?: return
    tryAddModuleWithoutCompileCommand(state, srcFile)
  }

  suspend fun tryAddModuleWithoutCompileCommand(state: CppModulesState, moduleVFile: VirtualFile) {
    val isImpl = Ref<Boolean>()
    // isImpl is set whenever a name is returned, so the !! below holds; files with no accepted
    // declaration are ignored.
    val modName = getModuleName(moduleVFile, isImpl)
    if (modName != null) {
      state.addCppModule(Cpp20Module(modName, null, null, moduleVFile.path, isImpl.get()!!))
    }
  }
}
