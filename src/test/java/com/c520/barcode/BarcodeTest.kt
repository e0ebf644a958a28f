package com.c520.barcode

import com.google.zxing.BarcodeFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class BarcodeTest {
    @Test fun normalizeAddsCheckDigitOnlyToShortBodies() {
        assertEquals("5901234123457", Barcode.normalize("590 1234 12345", BarcodeFormat.EAN_13))
        assertEquals("96385074", Barcode.normalize("9638507", BarcodeFormat.EAN_8))
        assertEquals("036000291452", Barcode.normalize("03600029145", BarcodeFormat.UPC_A))
        // Full length is kept as typed, even with a wrong check digit.
        assertEquals("5901234123458", Barcode.normalize("5901234123458", BarcodeFormat.EAN_13))
        assertEquals("1234567", Barcode.normalize("1234567", BarcodeFormat.CODE_128))
        assertEquals("a b", Barcode.normalize(" a b ", BarcodeFormat.QR_CODE))
        assertEquals("/AB+.-12", Barcode.normalize("/ab+.-12", BarcodeFormat.CODE_39, carrier = true))
    }

    @Test fun guessTakesEan13OnlyWithItsCheckDigit() {
        assertEquals(BarcodeFormat.EAN_13, Barcode.guess("5901234123457"))
        assertEquals(BarcodeFormat.CODE_128, Barcode.guess("5901234123458"))
        assertEquals(BarcodeFormat.CODE_128, Barcode.guess("AB-12 x"))
        assertEquals(BarcodeFormat.QR_CODE, Barcode.guess("會員123"))
        assertEquals(BarcodeFormat.CODE_128, Barcode.formatOf("CODE_128"))
        assertEquals(null, Barcode.formatOf("AZTEC"))
        assertEquals("AZTEC", Barcode.label("AZTEC"))
    }

    @Test fun encodeRefusesWithTheFormatsRule() {
        fun error(v: String, f: BarcodeFormat) = assertThrows(IllegalArgumentException::class.java) { Barcode.encode(v, f) }.message
        assertEquals("Enter the number", error("", BarcodeFormat.CODE_128))
        assertEquals("The number is too long", error("1".repeat(81), BarcodeFormat.CODE_128))
        assertEquals(Barcode.rule(BarcodeFormat.CODE_39), error("/abc1234", BarcodeFormat.CODE_39))
        assertEquals(Barcode.rule(BarcodeFormat.EAN_13), error("59012341234", BarcodeFormat.EAN_13))
        assertEquals(Barcode.rule(BarcodeFormat.ITF), error("123", BarcodeFormat.ITF))
        assertEquals(Barcode.rule(BarcodeFormat.CODE_128), error("條碼", BarcodeFormat.CODE_128))
        // QR Code takes 500 characters, and text beyond ASCII.
        Barcode.encode("碼".repeat(100), BarcodeFormat.QR_CODE)
        Barcode.encode("1".repeat(500), BarcodeFormat.QR_CODE)
    }

    @Test fun stretchSpreadsEachModuleEvenly() {
        val m = Barcode.encode("5901234123457", BarcodeFormat.EAN_13)
        val line = Barcode.stretch(m, m.width * 3)
        assertEquals(m.width * 3, line.size)
        assertEquals((0 until m.width).map { m[it, 0] }, line.indices.step(3).map { line[it] })
        assertEquals(m.width, Barcode.stretch(m, 10).size)
    }
}
