/*
 * Finds CMake target declarations and function or macro declarations, either by walking every
 * CMake file in a search scope or, when a name is given and the scope is exactly the project
 * content scope, through a project-wide map from name to declaring files. Both paths read a
 * per-file cache of declaring arguments, which is also what the project-wide map is built from.
 * The map is rebuilt after any PSI change or project root change, while each file's cache follows
 * only its own file. Function and macro names match ignoring case; target names must match
 * exactly.
 */
package com.jetbrains.cmake.resolve

import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootModificationTracker
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.search.FileTypeIndex
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.LocalSearchScope
import com.intellij.psi.search.ProjectScope
import com.intellij.psi.search.SearchScope
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiModificationTracker
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.SmartList
import com.jetbrains.cmake.CMakeListsFileType
import com.jetbrains.cmake.completion.contributors.providers.CMakeStandardCommands
import com.jetbrains.cmake.psi.CMakeArgument
import com.jetbrains.cmake.psi.CMakeCommand
import com.jetbrains.cmake.psi.CMakeElement
import com.jetbrains.cmake.psi.CMakeRoutine
import com.jetbrains.cmake.psi.util.CMakePsiUtils
import com.jetbrains.cmake.psi.util.CMakeTargetUtils
import org.jetbrains.annotations.TestOnly

private val FILE_DECLARATIONS_KEY: Key<CachedValue<CMakeFileDeclarations>> = Key.create("cmake.file.declarations")
/**
 * Shared result for files that are not CMake PSI, so no cache entry is stored on them.
 */
private val EMPTY_FILE_DECLARATIONS = CMakeFileDeclarations(emptyList(), emptyList())
private val DECLARATION_INDEX_KEY: Key<CachedValue<CMakeDeclarationIndex>> = Key.create("cmake.declaration.index")

private val LOG = fileLogger()

fun searchCMakeTargetDeclarations(targetName: String?, scope: SearchScope): List<CMakeArgument> {
  if (targetName != null) {
    // Only the exact content scope takes the indexed path; any other scope, even a larger one,
    // falls through to the full walk below.
    projectOfIndexedScope(scope)?.let { project ->
      return ArrayList<CMakeArgument>().apply {
        // The map only narrows which files to read; each file's target list holds all its targets,
        // so the name filter is still needed.
        addAll(declarationsInFiles(project, declarationIndex(project).targetFiles[targetName]) { it.targets }.filter { element ->
          matchesTargetName(element, targetName)
        })
      }
    }
  }
  // With a null name every target declaration in the scope is returned unfiltered.
  return ArrayList<CMakeArgument>().apply {
    getCMakeElements(scope).forEach {
      addAll(targetDeclarationsIn(it, targetName))
    }
  }
}

fun searchCMakeFunctionAndMacroDeclarations(commandName: String?, scope: SearchScope): List<CMakeArgument> {
  if (commandName != null) {
    projectOfIndexedScope(scope)?.let { project ->
      val lowerCaseCommandName = StringUtil.toLowerCase(commandName)
      return ArrayList<CMakeArgument>().apply {
        addAll(declarationsInFiles(project, declarationIndex(project).functionAndMacroFiles[lowerCaseCommandName]) { it.functionsAndMacros }.filter { element ->
          StringUtil.equalsIgnoreCase(CMakePsiUtils.getLiteralText(element), commandName)
        })
      }
    }
  }
  return ArrayList<CMakeArgument>().apply {
    getCMakeElements(scope).forEach {
      addAll(functionAndMacroDeclarationsIn(it, commandName))
    }
  }
}

fun getCMakeElements(scope: SearchScope): List<CMakeElement> {
  return when (scope) {
    is GlobalSearchScope -> {
      val project = scope.project ?: return emptyList()
      val files = FileTypeIndex.getFiles(CMakeListsFileType.INSTANCE, scope)
      // Sorting paths ignoring case gives a stable order, for example "/a/B/CMakeLists.txt" before
      // "/a/c/CMakeLists.txt"; result order and the per-name file lists follow it.
      files.sortedWith(Comparator { vf1, vf2 -> vf1.path.compareTo(vf2.path, true) })
        .mapNotNull { ProgressManager.checkCanceled(); PsiManager.getInstance(project).findFile(it) }
        .filterIsInstance<CMakeElement>()
    }
    is LocalSearchScope -> {
      // Elements here may be subtrees rather than whole files, and those are collected without the
      // per-file cache.
      scope.scope.filterIsInstance<CMakeElement>()
    }
    else -> {
      LOG.warn("Unsupported scope type: ${scope.javaClass.name}")
      emptyList()
    }
  }
}

private fun targetDeclarationsIn(element: CMakeElement, targetName: String?): List<CMakeArgument> {
  // Whole files use the cached declarations; any other element is scanned again on each call.
  val declarations = if (element is PsiFile) {
    fileDeclarations(element).targets
  }
  else {
    collectTargetDeclarations(element)
  }
  return if (targetName != null) {
    declarations.filter { matchesTargetName(it, targetName) }
  }
  else {
    declarations
  }
}

private fun functionAndMacroDeclarationsIn(element: CMakeElement, commandName: String?): List<CMakeArgument> {
  val declarations = if (element is PsiFile) {
    fileDeclarations(element).functionsAndMacros
  }
  else {
    collectFunctionAndMacroDeclarations(element)
  }
  return if (commandName != null) {
    declarations.filter { StringUtil.equalsIgnoreCase(CMakePsiUtils.getLiteralText(it), commandName) }
  }
  else {
    declarations
  }
}

private fun matchesTargetName(declaration: CMakeArgument, targetName: String): Boolean {
  ProgressManager.checkCanceled()
  // A declaration whose name cannot be resolved yields null and so never matches.
  return CMakeTargetUtils.getCMakeTargetName(declaration) == targetName
}

private fun collectTargetDeclarations(element: CMakeElement): List<CMakeArgument> {
  ProgressManager.checkCanceled()
  return PsiTreeUtil.collectElementsOfType(element, CMakeCommand::class.java).flatMap {
    ProgressManager.checkCanceled()
    CMakeTargetUtils.getTargetDefinitionArguments(it)
  }
}

private fun collectFunctionAndMacroDeclarations(element: CMakeElement): List<CMakeArgument> {
  ProgressManager.checkCanceled()
  // Keeps routines whose command is function or macro and that have a first argument, which is the
  // declared name.
  return PsiTreeUtil.collectElementsOfType(element, CMakeRoutine::class.java)
    .filter { ProgressManager.checkCanceled()
      (CMakeStandardCommands.isCommand(CMakeStandardCommands.FUNCTION, CMakePsiUtils.findCommandName(it)) ||
       CMakeStandardCommands.isCommand(CMakeStandardCommands.MACRO, CMakePsiUtils.findCommandName(it))) &&
      it.firstArgument != null }
    .map { it.firstArgument!! }
}

private fun fileDeclarations(file: PsiFile): CMakeFileDeclarations {
  if (file !is CMakeElement) {
    return EMPTY_FILE_DECLARATIONS
  }
  // The cached value depends on the file itself, so it is recomputed after that file changes.
  return CachedValuesManager.getCachedValue(file, FILE_DECLARATIONS_KEY) {
    val declarations = CMakeFileDeclarations(
      collectFunctionAndMacroDeclarations(file),
      collectTargetDeclarations(file)
    )
    CachedValueProvider.Result.create(declarations, file)
  }
}

private fun indexedScope(project: Project): GlobalSearchScope = ProjectScope.getContentScope(project)

// The declaration index only covers the project content scope.
private fun projectOfIndexedScope(scope: SearchScope): Project? {
  val globalScope = scope as? GlobalSearchScope ?: return null
  val project = globalScope.project ?: return null
  // Compares whole scopes for equality, so a filtered or restricted content scope returns null
  // here.
  return if (globalScope == indexedScope(project)) project else null
}

private fun declarationIndex(project: Project): CMakeDeclarationIndex =
  CachedValuesManager.getManager(project).getCachedValue(project, DECLARATION_INDEX_KEY, {
    val index = buildDeclarationIndex(project)
    CachedValueProvider.Result.create(index,
                                      PsiModificationTracker.MODIFICATION_COUNT,
                                      ProjectRootModificationTracker.getInstance(project))
  }, false)

private fun buildDeclarationIndex(project: Project): CMakeDeclarationIndex {
  val functionAndMacroFiles = HashMap<String, MutableList<VirtualFile>>()
  val targetFiles = HashMap<String, MutableList<VirtualFile>>()
  getCMakeElements(indexedScope(project)).forEach { element ->
    ProgressManager.checkCanceled()
    // Non-file elements and files without a virtual file cannot be recorded by file, so they are
    // skipped.
    val file = element as? PsiFile ?: return@forEach
    val virtualFile = file.virtualFile ?: return@forEach
    val declarations = fileDeclarations(file)
    declarations.functionsAndMacros.forEach { declaration ->
      addDeclaringFile(functionAndMacroFiles, StringUtil.toLowerCase(CMakePsiUtils.getLiteralText(declaration)), virtualFile)
    }
    declarations.targets.forEach { declaration ->
      CMakeTargetUtils.getCMakeTargetName(declaration)?.let { targetName ->
        addDeclaringFile(targetFiles, targetName, virtualFile)
      }
    }
  }
  return CMakeDeclarationIndex(functionAndMacroFiles, targetFiles)
}

// Files are added one after another, so comparing with the last entry avoids duplicates.
private fun addDeclaringFile(map: MutableMap<String, MutableList<VirtualFile>>, name: String, file: VirtualFile) {
  val files = map.getOrPut(name) { SmartList() }
  if (files.lastOrNull() != file) {
    files.add(file)
  }
}

private fun declarationsInFiles(
  project: Project,
  files: List<VirtualFile>?,
  selector: (CMakeFileDeclarations) -> List<CMakeArgument>
): List<CMakeArgument> {
  // A null list means no indexed file declares the name.
  if (files.isNullOrEmpty()) return emptyList()
  val psiManager = PsiManager.getInstance(project)
  return files.flatMap { file ->
    ProgressManager.checkCanceled()
    // A file that no longer has PSI contributes nothing instead of failing the search.
    val psiFile = psiManager.findFile(file) ?: return@flatMap emptyList()
    selector(fileDeclarations(psiFile))
  }
}

/**
 * Exposes the cached project map as an opaque object; repeated calls give the same object until a
 * tracked change forces a rebuild.
 */
@TestOnly
fun cmakeDeclarationIndexToken(project: Project): Any = declarationIndex(project)
