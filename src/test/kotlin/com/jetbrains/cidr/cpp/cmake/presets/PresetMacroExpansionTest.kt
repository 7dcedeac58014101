/*
 * Checks macro expansion when a preset inherits another. Schema.load reads the file,
 * toCMakeProfile expands the child's binaryDir and cache variables, and MacroString expands a
 * build preset's text through ExpandToIdeaMacroPolicy.
 */
package com.jetbrains.cidr.cpp.cmake.presets

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

class PresetMacroExpansionTest {
  @TempDir
  lateinit var dir: Path

  @Test
  fun macrosExpandForTheInheritingPreset() {
    val file = dir.resolve(Schema.PRESETS_FILE_NAME)
    Files.writeString(file, """
      {"configurePresets": [
        {"name": "base", "hidden": true, "generator": "Ninja", "binaryDir": "${'$'}{sourceDir}/out/${'$'}{presetName}",
         "environment": {"OUT": "o"},
         "cacheVariables": {"A": {"type": "PATH", "value": "${'$'}env{OUT}/${'$'}{sourceDirName}"}, "B": true,
                            "C": "${'$'}{dollar}x ${'$'}{generator}", "D": "${'$'}vendor{v}${'$'}env{NO_SUCH_VARIABLE_SET}"}},
        {"name": "child", "inherits": "base", "environment": {"OUT": "c"},
         "cacheVariables": {"CMAKE_BUILD_TYPE": "${'$'}{presetName}"}}],
       "buildPresets": [{"name": "b", "configurePreset": "child"}]}
    """.trimIndent())
    // The file has no "version" member and still loads.
    val schema = Schema.load(listOf(file))
    val child = schema.configurePresetsMap.getValue("child").toCMakeProfile()

    // ${presetName} resolves to the preset being expanded, not to "base" where the macro is
    // written.
    assertEquals(File("$dir/out/child"), child.generationDir)
    assertEquals("child", child.buildType)
    // Worked through: A is PATH-typed, giving -DA:PATH=, and $env{OUT} takes the child's "c" over
    // base's "o". B's boolean true becomes TRUE. C turns ${dollar} into "$" and ${generator} into
    // Ninja, and is quoted for its space. $vendor{v} is left as written, and an unset $env{...}
    // becomes empty.
    assertEquals("-G \"Ninja\" -DA:PATH=c/${dir.fileName} -DB=TRUE -DC=\"\$x Ninja\" -DD=\$vendor{v}", child.generationOptions)
    val build = schema.buildPresetsMap.getValue("b")
    // The build preset resolves presetName to its own name "b" and takes the generator through
    // child from base.
    assertEquals("b Ninja", MacroString("\${presetName} \${generator}", build).expand(ExpandToIdeaMacroPolicy()))
  }
}
