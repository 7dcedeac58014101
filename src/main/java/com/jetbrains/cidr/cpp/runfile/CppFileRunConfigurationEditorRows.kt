/*
 * Each function creates a new component, puts it in a cell of the given UI DSL row and returns
 * that cell, so the caller can align it and keep the component.
 */
package com.jetbrains.cidr.cpp.runfile

import com.intellij.execution.ui.CommonProgramParametersPanel
import com.intellij.execution.ui.ProgramInputRedirectPanel
import com.intellij.ui.RawCommandLineEditor
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.jetbrains.cidr.ui.ConsoleOptionsPanel

// The cells of the single-file run configuration editor, each added to the row it is given.

internal fun commandLineEditor(row: Row): Cell<RawCommandLineEditor> = row.cell(RawCommandLineEditor())

/**
 * The settings editor keeps this component and uses it to reset and apply the program parameters.
 */
internal fun commonProgramParametersPanel(row: Row): Cell<CommonProgramParametersPanel> = row.cell(CommonProgramParametersPanel())

internal fun programInputRedirectPanel(row: Row): Cell<ProgramInputRedirectPanel> = row.cell(ProgramInputRedirectPanel())

/**
 * Like the other panels, it is reset and applied by the editor.
 */
internal fun consoleOptionsPanel(row: Row): Cell<ConsoleOptionsPanel> = row.cell(ConsoleOptionsPanel())
