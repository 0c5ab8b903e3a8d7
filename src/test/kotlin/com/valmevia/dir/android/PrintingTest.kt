/*
 * Checks invoice output on paper: EscPosReceipt text for papers "58" and "80",
 * NativeInvoicePdfRenderer paging on A4, ThermalPrinter sending the receipt to a bonded Bluetooth
 * printer, and its raster encoding of a picture. Every test uses the same seller and a one-line
 * invoice of 2 × 625 cents.
 */
package com.valmevia.dir.android

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrintingTest {
    private val seller = InvoiceSettings(sellerName = "Valmevia d.o.o.", sellerAddress = "Glavna 1", sellerPostal = "1000", sellerCity = "Ljubljana")
    /**
     * The invoice totals 2 × 625 = 1250 cents, printed as 12,50. Its description is longer than
     * either paper width, so it must wrap.
     */
    private val invoice = Invoice(
        number = "2026-00042",
        status = "issued",
        recipientName = "Kavarna Čebela",
        lines = listOf(InvoiceLine(description = "Svetovanje pri uvedbi termalnega tiskalnika in blagajne", quantity = "2", unitCents = 625)),
    )

    @Test
    fun receiptFitsThePaperWidth() {
        // Paper "58" gives lines of at most 32 characters, and "80" lines of at most 48.
        for ((paper, width) in listOf("58" to 32, "80" to 48)) {
            val text = EscPosReceipt.invoice(invoice, seller, paper, null).toString(Charsets.US_ASCII)
            // The printer control sequences are stripped, so that only the visible text is
            // measured.
            val lines = text.replace(Regex("\u001B@|\u001B[aE].|\u001DVA\u0000"), "").split("\n")
            assertTrue(lines.contains("-".repeat(width)))
            assertTrue(lines.all { it.length <= width })
            // A word that fits a line moves to the next one whole instead of being cut.
            assertTrue(invoice.lines[0].description.split(" ").all { word -> lines.any { word in it.split(" ") } })
            // The total line fills the width exactly. "12,50 EUR" is nine characters, so on 32 the
            // SKUPAJ label is padded to 23.
            assertEquals("SKUPAJ".padEnd(width - 9) + "12,50 EUR", lines.single { it.startsWith("SKUPAJ") })
            // The receipt is ASCII, so the buyer's Č comes out as C.
            assertEquals("Kupec: Kavarna Cebela", lines.single { it.startsWith("Kupec") })
        }
    }

    @Test
    fun aLongNoteGoesOnToANewA4Page() {
        // "Opomba " repeated 700 times is 4900 characters, and the assertion expects them to spill
        // onto a second page.
        val file = NativeInvoicePdfRenderer.render(ApplicationProvider.getApplicationContext(), invoice.copy(note = "Opomba ".repeat(700)), seller)
        assertEquals(2, PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use { it.pageCount })
    }

    @Test
    fun thermalReceiptReachesThePairedPrinter() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // The permission is granted and the adapter enabled before ThermalPrinter.paired reads the
        // bonded devices set below.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("POS-58")
        shadowOf(adapter).setBondedDevices(setOf(device))
        // paired lists each bonded device by its name and address.
        assertEquals(listOf(PairedThermalPrinter("POS-58", "00:11:22:33:44:55")), ThermalPrinter.paired(context))
        val url = "https://dir.example/invoice-download.php?t=4f2a9c"
        val settings = OutputSettings(printerAddress = "00:11:22:33:44:55", printerName = "POS-58")
        // The default A4 paper is no thermal roll: nothing is sent.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { ThermalPrinter.print(context, settings, invoice, seller, url) } }

        // The sink belongs to a socket for the same device and service UUID that print connects
        // to, so it holds what print writes.
        val sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).outputStreamSink
        val received = runBlocking {
            // The sink is read on an IO thread while print runs on runBlocking's thread, so
            // reading the whole stream does not stall the writer.
            val reading = async(Dispatchers.IO) { sink.readBytes() }
            ThermalPrinter.print(context, settings.copy(paper = "58"), invoice, seller, verificationUrl = url)
            reading.await()
        }
        // The bytes sent are exactly the "58" receipt that includes the verification URL.
        assertArrayEquals(EscPosReceipt.invoice(invoice, seller, "58", url), received)
        assertTrue(received.size > 512)
        // The stream opens and closes with the same two- and four-byte sequences that the width
        // test strips as markup.
        assertArrayEquals(byteArrayOf(0x1B, 0x40), received.copyOfRange(0, 2))
        assertArrayEquals(byteArrayOf(0x1D, 0x56, 0x41, 0x00), received.copyOfRange(received.size - 4, received.size))
        // In the QR data block, the byte after 0x1D 0x28 0x6B is the URL length plus three. The
        // three counts the bytes 0x31 0x50 0x30 placed before the URL, so here 49 characters give
        // 52.
        val qrStore = byteArrayOf(0x1D, 0x28, 0x6B, (url.length + 3).toByte(), 0x00, 0x31, 0x50, 0x30) + url.toByteArray()
        // windowed checks every run of the block's length, so the block may sit anywhere in the
        // stream.
        assertTrue(received.toList().windowed(qrStore.size).contains(qrStore.toList()))
    }

    @Test
    fun rasterRowsAreOrderedDitheredUnderGsV0() {
        // An 8 × 4 mid-gray picture packs into one byte per row of 8 pixels, four rows in all.
        val gray = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(128, 128, 128)) }
        val output = ByteArrayOutputStream()
        ThermalPrinter.rasterPage(output, gray)
        // The header named in the test, GS v 0, is followed by the width of 1 byte and the height
        // of 4 rows, each written as two bytes.
        val header = byteArrayOf(0x1D, 0x76, 0x30, 0x00, 1, 0, 4, 0)
        // Dithering turns the flat gray into alternating dots. 0x55 and 0xAA are opposite bit
        // patterns, so neighbouring rows interleave as a checkerboard.
        assertArrayEquals(header + byteArrayOf(0x55, 0xAA.toByte(), 0x55, 0xAA.toByte()), output.toByteArray())
    }
}
