// Stand-in for the PDF renderer (PdfRenderer/PdfDocument have native backends Robolectric lacks): A4 pages, blank output pages.
package il.co.dorrivan.dorrivan

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream

/** Opens a PDF file's descriptor (refusing anything else) and hands out its pages. */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    /**
     * The shadowed PdfRenderer itself, passed to each page as its owner in openPage.
     */
    @RealObject lateinit var real: PdfRenderer
    private var input: ParcelFileDescriptor? = null

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        // Only the first five bytes are read: anything not beginning with "%PDF-" raises
        // IOException, so callers' error paths run. Only a descriptor that passes is kept for
        // close.
        val head = ByteArray(5)
        FileInputStream(input.fileDescriptor).read(head)
        if (String(head) != "%PDF-") throw IOException("not a PDF")
        this.input = input
    }

    /**
     * Builds a Page through its non-public constructor by reflection. Under this shadow set, that
     * constructor is itself replaced by ShadowPdfRendererPage's empty one.
     */
    @Implementation
    fun openPage(index: Int): PdfRenderer.Page =
        PdfRenderer.Page::class.java.getDeclaredConstructor(PdfRenderer::class.java, Int::class.javaPrimitiveType)
            .apply { isAccessible = true }.newInstance(real, index)

    @Implementation
    fun close() { input?.close() }
}

/** A page of A4 size in points; rendering it leaves a white sheet. */
@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    @Implementation fun __constructor__(renderer: PdfRenderer, index: Int) {}
    @Implementation fun getWidth() = 595
    @Implementation fun getHeight() = 842
    /**
     * Rendering only fills the caller's bitmap with white; the clip, transform and mode are
     * ignored.
     */
    @Implementation fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) = bitmap.eraseColor(Color.WHITE)
    @Implementation fun close() {}
}

/** Pages draw on bitmaps; writeTo writes a small PDF with as many (blank) pages of those sizes. */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    /**
     * PageInfo of each finished page in finish order; writeTo emits one PDF page per entry.
     */
    private val pages = mutableListOf<PdfDocument.PageInfo>()

    @Implementation fun __constructor__() {}

    /**
     * The page's canvas draws on a bitmap of the page's width and height, so drawing calls work,
     * but what is drawn is discarded. Only the info is kept, and only if finishPage is called.
     */
    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page =
        PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }
            .newInstance(Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)), info)

    @Implementation fun finishPage(page: PdfDocument.Page) { pages += page.info }

    @Implementation
    fun writeTo(out: OutputStream) {
        // Object 1 is the catalog and object 2 the page tree, so page k becomes object k + 3 in
        // 1-based numbering. For one page, Kids is [3 0 R] and /Count is 1.
        val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${it + 3} 0 R" }}] /Count ${pages.size} >>") +
            pages.map { "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${it.pageWidth} ${it.pageHeight}] >>" }
        val pdf = StringBuilder("%PDF-1.4\n")
        // Each offset is the builder's length just before that object is appended. With one page,
        // object 1 starts at 9, right after the nine-character header "%PDF-1.4\n".
        val offsets = objects.mapIndexed { i, o -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = pdf.length
        // The xref table covers objects 0 through n: with three objects it reads "0 4", then the
        // free entry for object 0, then one ten-digit offset line per object.
        pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { pdf.append("%010d 00000 n \n".format(it)) }
        // startxref points back to where the xref section began, so a reader can find the offsets
        // table from the file's end.
        pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(pdf.toString().toByteArray(Charsets.US_ASCII))
    }

    @Implementation fun close() {}
}
