/*
 * Feeds a small SVD device description to SvdPanel's parser and checks the peripheral, register
 * and field model it builds. It then checks the gdb memory-read command and the value parsing the
 * panel uses for live register values. The description covers device-wide defaults, a register
 * array, a cluster and a derived peripheral.
 */
package com.jetbrains.cidr.cpp.execution.debugger.embedded.svd

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class SvdPanelTest {
  private val svd = """
    <?xml version="1.0" encoding="utf-8"?>
    <device schemaVersion="1.3">
      <name>STM32F0</name>
      <size>32</size>
      <access>read-write</access>
      <peripherals>
        <peripheral>
          <name>GPIOA</name>
          <description>General-purpose I/Os</description>
          <baseAddress>0x48000000</baseAddress>
          <registers>
            <register>
              <name>MODER</name>
              <addressOffset>0x0</addressOffset>
              <fields>
                <field><name>MODER1</name><bitOffset>2</bitOffset><bitWidth>2</bitWidth></field>
                <field><name>MODER0</name><lsb>0</lsb><msb>1</msb></field>
              </fields>
            </register>
            <register>
              <name>IDR</name>
              <addressOffset>0x10</addressOffset>
              <size>16</size>
              <access>read-only</access>
              <fields><field><name>IDR15</name><bitRange>[15:15]</bitRange></field></fields>
            </register>
            <register>
              <dim>2</dim>
              <dimIncrement>4</dimIncrement>
              <name>AFR[%s]</name>
              <addressOffset>0x20</addressOffset>
            </register>
            <cluster>
              <name>CH</name>
              <addressOffset>0x100</addressOffset>
              <register><name>CTRL</name><addressOffset>#1000</addressOffset></register>
            </cluster>
          </registers>
        </peripheral>
        <peripheral derivedFrom="GPIOA">
          <name>GPIOB</name>
          <baseAddress>0x48000400</baseAddress>
        </peripheral>
      </peripherals>
    </device>
  """.trimIndent()

  @Test
  fun parsesPeripheralsRegistersAndFieldsWithAbsoluteAddresses(@TempDir dir: File) {
    val file = File(dir, "device.svd").apply { writeText(svd) }
    val peripherals = SvdPanel.parse(file)
    assertEquals(listOf("GPIOA", "GPIOB"), peripherals.map { it.name })

    val gpioA = peripherals[0]
    assertEquals(listOf("MODER", "IDR", "AFR0", "AFR1", "CTRL"), gpioA.registers.map { it.name })
    // Each address is base plus offset: IDR at 0x48000000 + 0x10; the AFR array repeats at 0x20
    // and 0x20 + 4; CTRL is the cluster's 0x100 plus the binary #1000, which is 8.
    assertEquals(listOf(0x48000000L, 0x48000010L, 0x48000020L, 0x48000024L, 0x48000108L), gpioA.registers.map { it.address })
    // sizes and access come from the device unless the register names its own
    assertEquals(listOf(32, 16), gpioA.registers.take(2).map { it.size })
    assertEquals(listOf("read-write", "read-only"), gpioA.registers.take(2).map { it.access })
    // the three ways to give a field's bits
    assertEquals(listOf(2 to 3, 0 to 1), gpioA.registers[0].fields.map { it.lsb to it.msb })
    // bitRange [15:15] gives msb first, so lsb and msb are both 15; MODER1's offset 2 and width 2
    // ran from bit 2 to bit 3.
    assertEquals(15 to 15, gpioA.registers[1].fields.single().let { it.lsb to it.msb })

    // a derived peripheral takes the registers at its own base address and the description of its base
    val gpioB = peripherals[1]
    assertEquals("General-purpose I/Os", gpioB.description)
    // GPIOB's IDR is its own base 0x48000400 plus the inherited offset 0x10.
    assertEquals(0x48000410L, gpioB.registers[1].address)
  }

  @Test
  fun readsRegisterValuesFromGdbAndSplitsThemIntoFields(@TempDir dir: File) {
    val registers = SvdPanel.parse(File(dir, "device.svd").apply { writeText(svd) })[0].registers
    // The gdb x unit follows the register size: w for 32 bits, h for IDR's 16.
    assertEquals("x/1wx 0x48000000", SvdPanel.readCommand(registers[0]))
    assertEquals("x/1hx 0x48000010", SvdPanel.readCommand(registers[1]))

    // The value is read after the tab, past gdb's address and symbol label.
    val value = SvdPanel.parseMemoryValue("0x48000000 <GPIOA>:\t0x0000000e")!!
    assertEquals(0xeL, value)
    // 0xe is binary 1110: MODER1 takes bits 3 to 2, giving 3, and MODER0 takes bits 1 to 0, giving
    // 2.
    assertEquals(listOf(3L, 2L), registers[0].fields.map { it.valueOf(value) })
    // An all-ones word stays positive as a Long.
    assertEquals(0xffffffffL, SvdPanel.parseMemoryValue("0x48000010:\t0xffffffff"))
    // gdb's error text yields null instead of a value.
    assertNull(SvdPanel.parseMemoryValue("Cannot access memory at address 0x0"))
  }

  @Test
  fun anArrayIndexedByALetterRangeNamesEachRegister(@TempDir dir: File) {
    // With dimIndex A-B, the letters replace %s in AFR[%s] in place of the indices 0 and 1.
    val text = svd.replace("<dim>2</dim>", "<dim>2</dim><dimIndex>A-B</dimIndex>")
    val registers = SvdPanel.parse(File(dir, "device.svd").apply { writeText(text) })[0].registers
    assertEquals(listOf("AFRA", "AFRB"), registers.map { it.name }.filter { it.startsWith("AFR") })
  }
}
