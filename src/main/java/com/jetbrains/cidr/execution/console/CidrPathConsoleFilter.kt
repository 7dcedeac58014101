package com.jetbrains.cidr.execution.console

import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.filters.OpenFileHyperlinkInfo
import com.intellij.ide.projectView.ProjectView
import com.intellij.idea.AppMode
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.util.ProgressIndicatorUtils
import com.intellij.openapi.project.BaseProjectDirectories.Companion.getBaseDirectories
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.IndexNotReadyException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.impl.VfsRootAccess
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.CommonProcessors
import com.intellij.util.system.OS
import com.jetbrains.cidr.execution.CidrPathWithOffsetConsoleFilter
import com.jetbrains.cidr.execution.DimmableFilter
import com.jetbrains.cidr.lang.OCFileTypeHelpers
import com.jetbrains.cidr.lang.toolchains.CidrFileSeparators
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.system.HostMachine
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.isDirectory
import kotlin.io.path.name
import org.jetbrains.annotations.TestOnly

/**
 * Shared logger for the console package, named after CidrPathConsoleFilter.
 */
private val LOG = Logger.getInstance(CidrPathConsoleFilter::class.java)

open class CidrPathConsoleFilter(private val project: Project, private val environment: CidrToolEnvironment?, private val baseDir: Path?) : Filter, DumbAware, DimmableFilter {

  companion object {
    /**
     * Limits one applyFilter call on a single console line, in milliseconds.
     */
    private const val ONE_APPLY_FILTER_TIMEOUT = 1_000L // millis

    private val BUILD_SYSTEM_FILES = arrayOf("CMakeLists.txt", "Makefile", "meson.build", "build.ninja")

    private val LINUX_DEFAULT_PATH_PREFIXES = arrayOf(
      "/usr/include", "/usr/local/include", "/opt/local/include", "/opt/include",
      "/usr/lib", "/usr/local/lib", "/opt/local/lib", "/opt/lib", "/usr/local/lib64",
      "/home/"
    )
    private val MACOS_DEFAULT_PATH_PREFIXES = arrayOf(
      "/usr/include", "/usr/local/include", "/opt/local/include", "/opt/include",
      "/usr/lib", "/usr/local/lib", "/opt/local/lib",
      "/Users/"
    )

    private val WINDOWS_DISK_PREFIX_REGEX = Regex("^[A-Za-z]:\\\\")
    private val WINDOWS_SERVER_PREFIX_REGEX = Regex("^\\\\\\\\[^\\\\]+\\\\[^\\\\]+\\\\")

    @Suppress("SpellCheckingInspection")
    private val PATH_PUNCTUATION = arrayOf(
      '.',
      ',',
      '?',
      '!',
      '@',
      '#',
      '$',
      '%',
      '=',
    )

    @JvmStatic
    fun enabled() = AdvancedSettings.getBoolean("cidr.path.console.filter.slow")

    @JvmStatic
    fun enabledForEnvironment() = AdvancedSettings.getBoolean("cidr.path.console.filter.slow.environment")

    @JvmStatic
    fun enabledForBinaryFiles() = AdvancedSettings.getBoolean("cidr.path.console.filter.slow.highlight.binary.files")

    @JvmStatic
    fun isMonolith() = AppMode.isMonolith()

    @JvmStatic
    fun priorityLimit(): Int {
      return Registry.intValue("cidr.path.console.filter.slow.priority.limit")
    }

    @JvmStatic
    @TestOnly
    fun setPriority(priority: Int) {
      Registry.get("cidr.path.console.filter.slow.priority.limit").setValue(priority)
    }
  }

  private var dimHighlighting: Boolean = false

  private val localPathResolver: PathResolver = object : PathResolver() {
    override fun os(): OS {
      return OS.CURRENT
    }

    override fun toLocalPath(path: String): String {
      return path
    }
  }

  private val environmentPathResolver: PathResolver? = if (environment != null && enabledForEnvironment()) {
    object : PathResolver() {
      override fun os(): OS {
        return environment.hostMachine.os
      }

      override fun toLocalPath(path: String): String {
        return environment.toLocalPath(baseDir?.toFile(), path)
      }

      override fun hostMachine(): HostMachine {
        return environment.hostMachine
      }
    }
  } else {
    null
  }

  /**
   * A filter which is implemented in a fast and naive way.
   * It is used when nothing was found and the environment-aware detection is disabled.
   */
  private val fastPathConsoleFilter = CidrPathWithOffsetConsoleFilter(project, environment, baseDir)

  private val detectedDirectories = mutableListOf<Path>()

  init {
    if (baseDir != null) {
      detectedDirectories.add(baseDir)
    }
    try {
      // The user's home serves as a fallback base for relative paths.
      detectedDirectories.add(Paths.get(System.getProperty("user.home")))
    }
    catch (ignored: InvalidPathException) {
      // can happen if system property 'user.home' contains invalid path
    }
  }

  override fun dimHighlighting() {
    dimHighlighting = true
  }

  override fun applyFilter(line: String, entireLength: Int): Filter.Result? {

    // withTimeout yields null both on timeout and when no resolver found anything. In either case
    // the elvis below runs the fast naive filter, but only when environment-aware detection is
    // disabled.
    return ProgressIndicatorUtils.withTimeout(ONE_APPLY_FILTER_TIMEOUT) {
      ProgressManager.checkCanceled()
      // The tokenizer is given the offset of this line's first character within the whole console
      // text (entireLength minus line length). Token positions are therefore absolute, as
      // Filter.ResultItem requires.
      val tokens = ConsolePathTokenizer(entireLength - line.length, line).tokens
      val pathCandidates = PathCandidate.retrieveFrom(tokens)
      for (pathResolver in getPathResolvers()) {
        // OS.Other has no priority rules, so this resolver is skipped rather than scoring every
        // candidate as zero.
        if (pathResolver.os() == OS.Other) {
          LOG.warn("Unsupported OS: ${pathResolver.os()}")
          continue
        }
        val result = applyFilter(pathResolver, pathCandidates)
        if (result != null) {
          return@withTimeout result
        }
      }
      return@withTimeout null
    } ?: return if (!enabledForEnvironment()) {
      fastPathConsoleFilter.applyFilter(line, entireLength)
    }
    else {
      null
    }
  }

  private fun checkCandidate(pathResolver: PathResolver, pathCandidates: List<PathCandidate>, startPosition: Int, finishPosition: Int, results: MutableList<Filter.ResultItem>): Int? {
    // The joined text covers the tokens from start to finish-1 in full (including their
    // separators). The finish token adds only its path part, so any line/column suffix stays out
    // of the path.
    val candidateForPath = pathCandidates
                             .subList(startPosition, finishPosition)
                             .joinToString(separator = "") { it.fullText() } + pathCandidates[finishPosition].path

    // Blank tokens right after the path may be followed by a token carrying the line/column position.
    // If there is such a token, it becomes the finish of the link.
    var finishCandidate = pathCandidates[finishPosition]
    var additionalTokensIndex = finishPosition
    while (additionalTokensIndex + 1 < pathCandidates.size && pathCandidates[additionalTokensIndex + 1].path.isBlank()) {
      if (pathCandidates[additionalTokensIndex + 1].type != null) {
        finishCandidate = pathCandidates[additionalTokensIndex + 1]
        break
      }
      additionalTokensIndex++
    }
    // If no following token carried a position, reset the index so the caller resumes right after
    // the path token, not after the skipped blanks.
    if (finishCandidate == pathCandidates[finishPosition]) {
      additionalTokensIndex = finishPosition
    }
    val localPathString = pathResolver.toLocalPath(candidateForPath)
    val hyperlinkInfo = getHyperlinkByPath(pathCandidates[startPosition], finishCandidate, localPathString)
    if (hyperlinkInfo != null) {
      results.add(hyperlinkInfo)
      return additionalTokensIndex
    }
    if (localPathString.isNotBlank() && finishCandidate.type == null && localPathString.last() in PATH_PUNCTUATION) {
      // Handle the case, when a dot can be the last character of the filename.
      // If we have tried to resolve the link with the dot, and this is not successful,
      // let's try without it. Example:
      //
      // /path/to/Notes manual.txt
      // ^  can be the first two words of a filename
      // |-----------------------| can be the first three words of a filename
      //                        ^ can be both last word of a filename and a dot of a sentence finish
      //
      val localPathWithoutPunctuationChars = localPathString.trimEnd { it in PATH_PUNCTUATION }

      // The finish offset shrinks by the number of trimmed characters. For example, "notes.txt."
      // trimmed to "notes.txt" moves finish back by 1, so the trailing dot is not underlined.
      val candidateWithoutPunctuation = finishCandidate.copy(finish = finishCandidate.finish + (localPathWithoutPunctuationChars.length - localPathString.length))
      val hyperlinkInfoWithoutPunctuation = getHyperlinkByPath(pathCandidates[startPosition], candidateWithoutPunctuation, localPathWithoutPunctuationChars)
      if (hyperlinkInfoWithoutPunctuation != null) {
        results.add(hyperlinkInfoWithoutPunctuation)
        return additionalTokensIndex
      }
    }

    // Let's try to remove the prefix from the paths like ../../some/path/file.cpp

    val prefixMatch = pathResolver.parentDirsPrefix.find(candidateForPath)

    if (prefixMatch != null) {
      // Drops the leading ./ and ../ run. For example, "../../src/a.cpp" becomes "src/a.cpp",
      // which is then resolved against the detected directories.
      val candidateForPathWithoutPrefix = candidateForPath.substring(prefixMatch.range.last + 1)
      val hyperlinkInfoByPathWithoutPrefix = getHyperlinkByPath(pathCandidates[startPosition], finishCandidate, candidateForPathWithoutPrefix)
      if (hyperlinkInfoByPathWithoutPrefix != null) {
        results.add(hyperlinkInfoByPathWithoutPrefix)
        return additionalTokensIndex
      }
    }


    // It seems, it is not possible to detect a path starting from this start position.
    return null
  }

  private fun detectRecursively(startCandidates: List<PathCandidateWithPriority>, finishCandidates: List<PathCandidateWithPriority>, startAndFinishCandidates: List<PathCandidateWithPriority>, pathResolver: PathResolver, pathCandidates: List<PathCandidate>, results: MutableList<Filter.ResultItem>) {
    if (startCandidates.isEmpty() || finishCandidates.isEmpty() || startAndFinishCandidates.isEmpty()) {
      // There can be no link for such candidates
      return
    }

    // Since we have start and finish candidates lists, let's start analysing each of them if they do not make up a logical pair.
    // We continue analysing the pairs which are not contained by other pairs.
    // None of the candidate's lists is empty, since this was checked at the beginning of a function.

    // This list contains pairs of start position + finish position
    // which were already analysed.
    // If another analysis starts on the same start and finish positions, it will be skipped.
    val alreadyVisitedCombinations = mutableListOf<Pair<Int, Int>>()

    detectRecursivelyCheckSubString(alreadyVisitedCombinations, pathResolver, pathCandidates, results, startAndFinishCandidates)
  }

  private fun runNaiveDetection(filteredPathCandidatePositions: List<Int>, pathCandidates: List<PathCandidate>, pathResolver: PathResolver, results: MutableList<Filter.ResultItem>) {
    var previousGoodHyperlink = -1
    for (finishCandidate in filteredPathCandidatePositions) {
      ProgressManager.checkCanceled()
      // Starts after the last token consumed by a found link, so links found in one line never
      // overlap.
      for (startCandidate in (previousGoodHyperlink + 1)..finishCandidate) {
        // A blank token can't begin a path.
        if (pathCandidates[startCandidate].path.isBlank()) {
          continue
        }
        val resultOfCheck = checkCandidate(pathResolver, pathCandidates, startCandidate, finishCandidate, results)
        if (resultOfCheck != null) {
          // The returned index may point past finishCandidate when a position token was attached
          // to the link.
          previousGoodHyperlink = resultOfCheck
          // If we found an existing path, we won't search again for any shorter path and let's try to find the first word of the next path
          break
        }
      }
    }
  }

  private fun applyFilter(pathResolver: PathResolver, pathCandidates: List<PathCandidate>): Filter.Result? {
    ProgressManager.checkCanceled()

    // Let's mark important token index where there is some high-level construction of the path starts or finishes.
    val filteredPathCandidates = retrieveCandidates(pathResolver, pathCandidates)

    val results = mutableListOf<Filter.ResultItem>()

    // Keeps at most the 10 strongest start candidates, then restores text order, because the
    // recursive search relies on positions ascending.
    val startCandidates = filteredPathCandidates.filter { (_, priority) -> priority.startPriority > 0 }
                            .sortedBy { -it.priority.startPriority }
                            .take(10)
                            .sortedBy { it.pathCandidate.position }
    val finishCandidates = filteredPathCandidates.filter { (_, priority) -> priority.finishPriority > 0 }
                             .sortedBy { -it.priority.finishPriority }
                             .take(10)
                             .sortedBy { it.pathCandidate.position }


    // With no finish candidates, MAX_VALUE keeps every start candidate. With no start candidates,
    // MIN_VALUE keeps every finish candidate.
    val lastFinishPosition = finishCandidates.lastOrNull()?.pathCandidate?.position ?: Int.MAX_VALUE
    val firstStartPosition = startCandidates.firstOrNull()?.pathCandidate?.position ?: Int.MIN_VALUE


    // Let's take the start candidates before the last finish candidate and the finish candidates after the first start candidate.
    // This shows that the range between those candidates should be analysed separately.
    val startElementsWithFinishPotential = startCandidates.filter { (pathCandidate) -> pathCandidate.position < lastFinishPosition }
    val finishElementsWithStartPotential = finishCandidates.filter { (pathCandidate) -> pathCandidate.position > firstStartPosition }

    // A token that is both a start and a finish candidate appears twice in this list.
    val startAndFinishCandidates = (startElementsWithFinishPotential + finishElementsWithStartPotential).sortedBy { it.pathCandidate.position }

    if (startCandidates.isNotEmpty() && finishCandidates.isNotEmpty() && startAndFinishCandidates.isNotEmpty()) {
      detectRecursively(startCandidates, finishCandidates, startAndFinishCandidates, pathResolver, pathCandidates, results)
    }

    // The naive scan runs only when the recursive search found nothing. It walks all filtered
    // positions, not just the top 10.
    if (results.isEmpty()) {
      runNaiveDetection(filteredPathCandidates.map { it.pathCandidate.position }.sorted(), pathCandidates, pathResolver, results)
    }

    return if (results.isEmpty()) null else Filter.Result(results)
  }

  open fun getHyperlinkByPath(startCandidate: PathCandidate, candidateWithPosition: PathCandidate, localPathString: String): Filter.ResultItem? {
    val localPath = try {
      if (localPathResolver.os() != OS.Windows && localPathString.startsWith("~")) {
        // "~/x" becomes home joined with "/x". Paths.get treats the extra part as relative to
        // home, not as a root. On Windows a leading "~" is kept literally.
        Paths.get(System.getProperty("user.home"), localPathString.substring(1))
      }
      else {
        Paths.get(localPathString)
      }
    }
    catch (ignored: InvalidPathException) {
      // can happen if the string is not a valid path on this system
      return null
    }

    if (localPath.isAbsolute) {
      // An absolute path.
      if (localPath.isDirectory()) {
        // A confirmed absolute directory becomes a base for resolving later relative paths in this
        // and subsequent lines. The list only grows.
        detectedDirectories.add(localPath)

        val file = fileByIOFile(localPath)

        return if (file != null) createHyperlinkInfo(startCandidate, candidateWithPosition, file) else null
      }
      else {
        val file = fileByIOFile(localPath)

        return if (file != null) createHyperlinkInfo(startCandidate, candidateWithPosition, file) else null
      }
    }
    else {
      // A relative path.

      var file: VirtualFile? = null

      var index = 0
      // Iterates over a snapshot because matched directories are appended to detectedDirectories
      // inside the loop.
      val oldDirs = detectedDirectories.toList()
      while (index < oldDirs.size) {
        val detectedDirectory = oldDirs[index]
        val path = detectedDirectory.resolve(localPath)

        file = if (Files.notExists(path)) {
          null
        }
        else if (path.isDirectory()) {
          // A matched relative directory is also added as a base for later lookups.
          detectedDirectories.add(path)
          fileByIOFile(path)
        }
        else {
          fileByIOFile(path)
        }

        if (file != null) {
          break
        }

        index++
      }

      if (file == null) {
        // Not found.
        // With the paths there are several possible situations. E.g. the paths printed after `cd` or `Change Directory` to are not detected.
        // And there are some paths printed not with full path.
        // For example, `ccache` may output only `hello.c:23` for GCC.
        // To handle such cases, let's try to find the file at least by its basename, if the path found is convertible to `java.nio.Path`.
        // This is not fast, that's why we try this last. And we try this only if nothing else is found
        file = findSingleFileByName(localPathString)
      }

      return if (file != null) createHyperlinkInfo(startCandidate, candidateWithPosition, file) else null
    }
  }

  private fun createHyperlinkInfo(startCandidate: PathCandidate, candidateWithPosition: PathCandidate, file: VirtualFile): Filter.ResultItem? {
    if (file.isDirectory) {
      // A directory followed by a line/column position is not treated as a link.
      if (candidateWithPosition.type != null) {
        return null
      }

      // This is a plain string prefix test on the paths.
      val isProjectContent = project.getBaseDirectories().any { baseDir -> file.path.startsWith(baseDir.path) }

      return if (isProjectContent) {
        Filter.ResultItem(startCandidate.start, candidateWithPosition.finish, object : HyperlinkInfo {
          override fun navigate(project: Project) {
            ProjectView.getInstance(project).select(null, file, true)
          }
        })
      }
      else {
        Filter.ResultItem(startCandidate.start, candidateWithPosition.finish, createHyperlinkInfo(file, 0, 0))
      }
    }
    else {
      val document = FileDocumentManager.getInstance().getDocument(file)

      if (document == null) {
        // A file with no document is linked by opening its parent directory, only in monolith mode
        // with the binary setting on.
        if (enabledForBinaryFiles() && isMonolith()) {
          // Binary file
          return Filter.ResultItem(startCandidate.start, candidateWithPosition.finish, createHyperlinkInfo(file.parent, candidateWithPosition.type?.line ?: 0, candidateWithPosition.type?.column ?: 0))
        }
        else {
          return null
        }
      }
      else {
        return Filter.ResultItem(startCandidate.start, candidateWithPosition.finish, createHyperlinkInfo(file, candidateWithPosition.type?.line ?: 0, candidateWithPosition.type?.column ?: 0))
      }
    }
  }

  protected open fun createHyperlinkInfo(file: VirtualFile, line: Int, column: Int): HyperlinkInfo {
    // The column is as parsed, one-based; the link takes it zero-based, like the line.
    return OpenFileHyperlinkInfo(project, file, line, maxOf(column - 1, 0))
  }

  private fun fileByIOFile(nioPath: Path): VirtualFile? = try {
    LocalFileSystem.getInstance().findFileByNioFile(nioPath)
  }
  catch (_: VfsRootAccess.VfsRootAccessNotAllowedError) {
    null
  }

  private fun retrieveCandidates(pathResolver: PathResolver, pathCandidates: List<PathCandidate>): List<PathCandidateWithPriority> {
    // Candidates must strictly exceed the registry limit. The result is ordered by total priority,
    // highest first.
    val result = pathCandidates.map { pathCandidate -> PathCandidateWithPriority(pathCandidate, calculatePriority(pathResolver, pathCandidate)) }
      .filter { it.priority.prioritySum > priorityLimit() }
      .sortedByDescending { it.priority.prioritySum }
    assert(result.size <= pathCandidates.size) {
      "Too many candidates after filtering. retrieveCandidates should only sort by priority and filter them. $result, $pathCandidates"
    }
    return result
  }

  protected data class PathCandidateWithPriority(val pathCandidate: PathCandidate, val priority: Priority)

  protected open fun calculatePriority(pathResolver: PathResolver, pathCandidate: PathCandidate): Priority {
    val os = pathResolver.os()
    val priorityCommon = calculatePriorityCommon(pathResolver, pathCandidate)
    val priorityOs = when (os) {
      OS.Windows -> calculatePriorityWindows(pathCandidate)
      OS.macOS -> calculatePriorityMacos(pathCandidate)
      OS.Linux -> calculatePriorityLinux(pathCandidate)
      OS.FreeBSD -> calculatePriorityLinux(pathCandidate)
      OS.Other -> Priority.ZERO
    }
    return priorityCommon + priorityOs
  }

  private fun calculatePriorityCommon(pathResolver: PathResolver, pathCandidate: PathCandidate): Priority {
    val path = pathCandidate.path
    val split = pathResolver.fileSeparator().split(path)
    if (split.isEmpty()) {
      return Priority.NEGATIVE
    }

    val beforeLastPoint = split.last()
    val lastExtension = beforeLastPoint.substringAfterLast('.', "")

    // Handles a trailing dot. For "lib.tar." the part after the last dot is empty and there are
    // two dots, so the extension becomes "tar". For "name." with one dot it stays empty.
    val extension = if (lastExtension.isBlank()) {
      if (beforeLastPoint.count { it == '.' } > 1) {
        beforeLastPoint.substringBeforeLast('.').substringAfterLast('.')
      }
      else {
        lastExtension
      }
    }
    else {
      lastExtension
    }

    var priority = Priority.ZERO

    // Build-system file names get the highest finish score, even without a source extension.
    if (BUILD_SYSTEM_FILES.any { it.equals(beforeLastPoint, ignoreCase = true) }) {
      priority += Priority.finishPriority(100)
    }
    if (OCFileTypeHelpers.sourceExtensions().any { extension != "" && extension.equals(it, ignoreCase = true) }) {
      priority += Priority.finishPriority(99)
    }
    else if (OCFileTypeHelpers.headerExtensions().any { extension != "" && extension.equals(it, ignoreCase = true) }) {
      priority += Priority.finishPriority(99)
    }
    else if (OCFileTypeHelpers.moduleExtensions().any { extension != "" && extension.equals(it, ignoreCase = true) }) {
      priority += Priority.finishPriority(99)
    }


    // A token carrying a line/column position is a strong hint that the path ends there.
    if (pathCandidate.type != null) {
      priority += Priority.finishPriority(35)
    }

    if (OCFileTypeHelpers.objExtensions().any { extension != "" && extension.equals(it, ignoreCase = true) }) {
      priority += Priority.finishPriority(30)
    }

    if (extension.isNotBlank()) {
      priority += Priority.finishPriority(30)
    }

    // ".." also matches the "." test below, so a "../" start scores 15 + 5 = 20.
    if (split.first().startsWith("..")) {
      priority += Priority.startPriority(15)
    }
    if (split.first().startsWith(".")) {
      priority += Priority.startPriority(5)
    }

    // Each separator-delimited part beyond the first adds 5 start priority. For example, three
    // parts add 10.
    priority += Priority.startPriority(5 * (split.size - 1))
    return priority
  }

  private fun calculatePriorityWindows(pathCandidate: PathCandidate): Priority {
    val pathCandidateString = pathCandidate.path

    // Paths like C:\ or \\server\share
    if (WINDOWS_DISK_PREFIX_REGEX.containsMatchIn(pathCandidateString) || WINDOWS_SERVER_PREFIX_REGEX.containsMatchIn(pathCandidateString)) {
      return Priority.startPriority(60)
    }
    return Priority.ZERO
  }

  private fun calculatePriorityLinux(pathCandidate: PathCandidate): Priority {
    val pathCandidateString = pathCandidate.path
    if (LINUX_DEFAULT_PATH_PREFIXES.any { pathCandidateString.startsWith(it) }) {
      return Priority.startPriority(70)
    }
    if (pathCandidateString.startsWith("/")) {
      return Priority.startPriority(20)
    }
    return Priority.ZERO
  }

  private fun calculatePriorityMacos(pathCandidate: PathCandidate): Priority {
    val pathCandidateString = pathCandidate.path
    if (MACOS_DEFAULT_PATH_PREFIXES.any { pathCandidateString.startsWith(it) }) {
      return Priority.startPriority(70)
    }
    if (pathCandidateString.startsWith("/")) {
      return Priority.startPriority(20)
    }
    return Priority.ZERO
  }

  /**
   * Start and finish scores are kept apart. The recursive search needs a start score above 0 for
   * the first candidate and a finish score above 0 for the last.
   */
  protected data class Priority(val startPriority: Int, val finishPriority: Int) {

    val prioritySum: Int = startPriority + finishPriority

    operator fun plus(other: Priority): Priority {
      return Priority(startPriority + other.startPriority, finishPriority + other.finishPriority)
    }

    companion object {
      val ZERO = Priority(0, 0)

      /**
       * With a sum of -2, this never passes a non-negative priority limit.
       */
      val NEGATIVE = Priority(-1, -1)

      fun startPriority(priority: Int): Priority = Priority(priority, 0)

      fun finishPriority(priority: Int): Priority = Priority(0, priority)
    }
  }

  private fun findSingleFileByName(name: String): VirtualFile? {
    val filePath = Paths.get(name)

    try {
      val processor = CommonProcessors.CollectProcessor<VirtualFile>()
      val caseSensitive = localPathResolver.os() != OS.Windows
      FilenameIndex.processFilesByName(filePath.name, caseSensitive, GlobalSearchScope.projectScope(project), processor)

      // The file is returned only if exactly one indexed file's path ends with the printed path
      // components. Ambiguous names yield no link.
      return processor.results
               .filterNotNull()
               .filter { file -> file.toNioPath().endsWith(filePath) }
               .singleOrNull()
    }
    catch (ignored: IndexNotReadyException) {
      return null
    }
  }

  protected abstract class PathResolver {
    abstract fun os(): OS

    open fun hostMachine(): HostMachine? {
      return null
    }

    abstract fun toLocalPath(path: String): String

    fun fileSeparator(): CidrFileSeparators {
      return if (os() == OS.Windows) CidrFileSeparators.WINDOWS_UNIX else CidrFileSeparators.UNIX
    }

    private val fileSeparatorChars = fileSeparator().chars()
    private val fileSeparatorSelectionSubRegex = "[" + Regex.escape(fileSeparatorChars.joinToString("")) + "]"

    // Matches a leading `./` and `../` sequence, like in ../../some/path/file.cpp
    val parentDirsPrefix: Regex = Regex("^(?:[.](?:${fileSeparatorSelectionSubRegex})+)?(?:[.]{2}(?:${fileSeparatorSelectionSubRegex})+)+")
  }

  private fun getPathResolvers(): List<PathResolver> {
    // The order matters: the test resolver is tried first, then the local one, then the
    // environment one. applyFilter stops at the first resolver that produces any link.
    return listOfNotNull(testPathResolver,
                         localPathResolver,
                         environmentPathResolver)
  }

  private var testPathResolver: PathResolver? = null

  private fun detectRecursivelyCheckSubString(alreadyVisitedCombinations: MutableList<Pair<Int, Int>>, pathResolver: PathResolver, pathCandidates: List<PathCandidate>, results: MutableList<Filter.ResultItem>, candidates: List<PathCandidateWithPriority>) {
    assert(candidates.isNotEmpty())
    // A sublist is identified by its first and last token positions. These pairs record which
    // ranges were already searched.
    val currentCombination = candidates.first().pathCandidate.position to candidates.last().pathCandidate.position

    if (currentCombination in alreadyVisitedCombinations) {
      // We performed this analysis already
      return
    }

    assert(candidates.first().priority.startPriority > 0)
    assert(candidates.last().priority.finishPriority > 0)

    // Splitting into narrower ranges happens only when the whole range failed. Ranges inside a
    // successful link are not searched further.
    if (checkCandidate(pathResolver, pathCandidates, currentCombination.first, currentCombination.second, results) == null) {
      // If there were no path for this combination of start and finish candidate, let's try to check new combinations.

      // Let's remove the first candidate which can be potentially a start for a path
      var startPosition = 1
      // Skips to the next candidate that can start a path. Candidates with only finish potential
      // are passed over.
      while (startPosition < candidates.size && candidates[startPosition].priority.startPriority <= 0) {
        startPosition++
      }

      // Let's remove the last candidate which can be potentially a finish for a path and apply the algorithm for the left sublist
      var finishPosition = candidates.size - 2
      while (finishPosition >= 0 && candidates[finishPosition].priority.finishPriority <= 0) {
        finishPosition--
      }
      if (finishPosition != -1) {
        detectRecursivelyCheckSubString(alreadyVisitedCombinations, pathResolver, pathCandidates, results, candidates.subList(0, finishPosition + 1))
      }

      // Let's apply the algorithm for the right sublist, which starts from startPosition
      if (startPosition != candidates.size) {
        detectRecursivelyCheckSubString(alreadyVisitedCombinations, pathResolver, pathCandidates, results, candidates.subList(startPosition, candidates.size))
      }
    }
    // The range is marked only after its subranges are processed. Overlapping subranges reached by
    // the other branch are still skipped.
    alreadyVisitedCombinations.add(currentCombination)
  }
}
