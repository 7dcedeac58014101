package com.jetbrains.cidr.cpp.compdb.model

/*
 every JSON object in the array consists of the following key-value pairs:

 `directory`: The working directory of the compilation. All paths specified in the command or file fields must be either absolute or relative to this directory.
 `file`: The main translation unit source processed by this compilation step. This is used by tools as the key into the compilation database. There can be multiple command objects for the same file, for example if the same source file is compiled with different configurations.
 `command`: The compile command executed. After JSON unescaping, this must be a valid command to rerun the exact compilation step for the translation unit in the environment the build system uses. Parameters use shell quoting and shell escaping of quotes, with ‘"‘ and ‘\‘ being the only special characters. Shell expansion is not supported.
 `arguments`: The compile command executed as list of strings. Either arguments or command is required.
 `output`: The name of the output created by this compilation step. This field is optional. It can be used to distinguish different processing modes of the same input file.
*/
data class CompDBJsonCommandObject(val directory: String?,
                                   val file: String?,
                                   val command: String?,
                                   val arguments: List<String>?,
                                   val output: String?) {

  /**
   * An entry needs directory and file plus at least one of command or arguments; output may be
   * absent. The properties are nullable because Gson fills missing keys with null without Kotlin's
   * null checks.
   */
  fun validate(): Boolean = directory != null && file != null && (command != null || arguments != null)

}
