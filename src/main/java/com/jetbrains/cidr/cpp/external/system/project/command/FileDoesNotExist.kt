/*
 * Failure result naming a missing file and the directory it should be in, both formatted into a
 * localized message.
 */
package com.jetbrains.cidr.cpp.external.system.project.command

import com.intellij.openapi.util.NlsSafe
import com.jetbrains.cidr.cpp.external.system.CLionExternalSystemBundle
import com.jetbrains.cidr.cpp.project.command.CPPCommandParserResult.CPPCommandParserFailure
import java.nio.file.Path

class FileDoesNotExist(@NlsSafe val fileName: String, val directory: Path) :
  CPPCommandParserFailure(CLionExternalSystemBundle.message("command.file.does.not.exist", fileName, directory)) {

  private companion object {
    @Throws(IllegalArgumentException::class)
    private fun ensureIsFileName(path: Path): Path {
      // Accepts only a bare name: "a.c" passes, while "src/a.c", which has two name elements,
      // throws IllegalArgumentException.
      require(path.nameCount == 1) {
        "The file ($path) should be just a file name (i. e. it shouldn't have a parent)"
      }
      return path
    }
  }

  @Throws(IllegalArgumentException::class)
  constructor(@NlsSafe fileName: Path, directory: Path) : this(ensureIsFileName(fileName).toString(), directory)
  /**
   * Splits a full path into its last name element and its parent, so /p/src/a.c gives a.c in
   * /p/src.
   */
  constructor(environmentFile: Path) : this(environmentFile.fileName, environmentFile.parent)

}
