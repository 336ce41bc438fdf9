/*
 * Fills in bundled PDF forms. The blank form is copied from assets into internal storage, and each
 * page is rasterised with PdfRenderer. That bitmap is drawn onto a PdfDocument page of the same
 * size, and text and a downscaled signature are drawn on top. The result is written to a separate
 * signed file in filesDir. Only one source page is open at a time, each output page is finished
 * before the next one starts, and the document is written before it is closed.
 */
package il.co.dorrivan.dorrivan.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Base64
import androidx.core.content.res.ResourcesCompat
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.models.WayType
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

object PDFFormUtils {

    /**
     * PNG is lossless, so the quality argument has no effect; the input bitmap is recycled, so the
     * caller must not use it after this call.
     */
    fun getByteArrayFromBitmap(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val byteArray = stream.toByteArray()
        bitmap.recycle()
        return byteArray
    }

    /**
     * Copies the asset into filesDir under the same name, overwriting earlier contents because
     * FileOutputStream truncates; a missing asset throws IOException.
     */
    private fun getPDFFormPath(fileName: String, context: Context): File? {
        val inputStream = context.assets.open(fileName)
        return inputStream.use {
            val file = File(context.filesDir, fileName)
            file.createNewFile()
            val outputStream = FileOutputStream(file)
            var byte: Int = inputStream.read()
            // read returns -1 at the end of the stream, and the loop copies one byte per call.
            while (byte != -1) {
                outputStream.write(byte)
                byte = inputStream.read()
            }
            outputStream.flush()
            outputStream.close()
            file.absoluteFile
        }
    }

    /**
     * Only builds the path; the file itself is created by the caller.
     */
    private fun getPDFToPath(fileName: String, context: Context): File? {
        return File(context.filesDir, fileName).absoluteFile
    }

    /**
     * The asset must have at least two pages, because both page 0 and page 1 are opened; an
     * IOException is logged and gives null.
     */
    fun createPdfHealthDorriVan(
        context: Context,
        fullname: String,
        idNum: String,
        phone: String,
        date: String,
        signatureBitmap: Bitmap
    ): File? {
        try {
            val file = getPDFFormPath("dorrivan_health_form.pdf", context) ?: return null
            val pdfToFile = getPDFToPath("dorrivan_health_form_signed.pdf", context) ?: return null
            // createNewFile does nothing if the file exists, and the stream below truncates it.
            pdfToFile.createNewFile()
            val outputStream = FileOutputStream(pdfToFile)
            val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            val renderer = PdfRenderer(descriptor)
            val document = PdfDocument()

            // page0
            renderer.openPage(0).apply {
                // Renderer page sizes are in points, as are PdfDocument page sizes, so the output
                // page matches the source page.
                val pageInfo0 = PdfDocument.PageInfo.Builder(width, height, 0).create()
                val page = document.startPage(pageInfo0)
                val canvas: Canvas = page.canvas
                val paint = Paint()
                // Renders at 1.5 times the point size, so a 595x842 page gives an 892x1263 bitmap;
                // drawBitmap scales it back into contentRect.
                val bitmap = Bitmap.createBitmap(
                    (width * 1.5).toInt(),
                    (height * 1.5).toInt(),
                    Bitmap.Config.ARGB_8888
                )
                render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                canvas.drawBitmap(bitmap, Rect(0, 0, bitmap.width, bitmap.height), pageInfo0.contentRect, paint)

                // With right alignment, x marks where the text ends, 150 points in from the right
                // edge.
                paint.textAlign = Paint.Align.RIGHT
                canvas.drawText(fullname, pageInfo0.pageWidth - 150f, 115f, paint)
                canvas.drawText(idNum, pageInfo0.pageWidth - 150f, 160f, paint)
                canvas.drawText(phone, pageInfo0.pageWidth - 150f, 200f, paint)

                bitmap.recycle()
                document.finishPage(page)
                // PdfRenderer allows only one open page, so this page must be closed before page 1
                // is opened.
                close()
            }


            // page1
            renderer.openPage(1).apply {
                val pageInfo1 = PdfDocument.PageInfo.Builder(width, height, 1).create()
                val page = document.startPage(pageInfo1)
                val canvas = page.canvas
                val paint = Paint()
                val bitmap = Bitmap.createBitmap(
                    (width * 1.5).toInt(),
                    (height * 1.5).toInt(),
                    Bitmap.Config.ARGB_8888
                )
                render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                canvas.drawBitmap(bitmap, Rect(0, 0, bitmap.width, bitmap.height), pageInfo1.contentRect, paint)

                // The date uses the default left alignment of a fresh Paint, 65 points from the
                // left and 60 above the bottom.
                canvas.drawText(date, 65f, pageInfo1.pageHeight - 60f, paint)

                // Signature
                val sign = with(signatureBitmap.height){
                    if(this > 100f){
                        val scaleFactor = 100f / this
                        Bitmap.createScaledBitmap(
                            signatureBitmap, (signatureBitmap.width * scaleFactor).toInt(),
                            (this * scaleFactor).toInt(), true)
                    }else signatureBitmap
                }
                // Centred horizontally, with its top 165 points above the page bottom.
                canvas.drawBitmap(sign, (pageInfo1.pageWidth - sign.width) / 2f, pageInfo1.pageHeight - 165f, paint)

                bitmap.recycle()
                document.finishPage(page)
                close()
            }
            // All pages must be finished before writeTo.
            document.writeTo(outputStream)
            document.close()
            // The renderer closes its descriptor too.
            renderer.close()
            outputStream.close()

            return pdfToFile
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Fills only page 0 of the agreement chosen by wayType, rendered at 1:1 size using a custom
     * font; errors follow the same pattern as the health form.
     */
    fun createPdfWayAgreementDorriVan(
        context: Context,
        idNum: String,
        phone: String,
        date: String,
        signatureBitmap: Bitmap,
        wayType: WayType
    ): File? {
        try {
            val fileName =
                if (wayType == WayType.BASIC) "basic_agreement.pdf" else "premium_agreement.pdf"
            val file = getPDFFormPath(fileName, context) ?: return null
            // For example, this gives signed_basic_agreement.pdf.
            val pdfToFileName = "signed_$fileName"
            val pdfToFile = getPDFToPath(pdfToFileName, context) ?: return null
            pdfToFile.createNewFile()
            val outputStream = FileOutputStream(pdfToFile)
            val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            val renderer = PdfRenderer(descriptor)
            val document = PdfDocument()

            renderer.openPage(0).apply {
                val pageInfo0 = PdfDocument.PageInfo.Builder(width, height, 0).create()
                val page = document.startPage(pageInfo0)
                val canvas: Canvas = page.canvas
                val paint = Paint()
                val bitmap = Bitmap.createBitmap(
                    width,
                    height,
                    Bitmap.Config.ARGB_8888
                )
                render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                canvas.drawBitmap(bitmap, Rect(0, 0, bitmap.width, bitmap.height), pageInfo0.contentRect, paint)

                paint.textAlign = Paint.Align.RIGHT
                // If the font cannot be loaded, getFont returns null and the paint keeps its
                // default typeface.
                paint.typeface = ResourcesCompat.getFont(context, R.font.existence_lihgt)

                // Without an ID number the ID area is painted over in white
                if(idNum.isEmpty()){
                    // paint.apply turns the shared paint white for this rectangle, which spans y
                    // 110 to 146 and covers the baseline at 140 where the ID would go.
                    canvas.drawRect(160f, 110f,width - 40f, 146f, paint.apply {
                        color = Color.WHITE
                    })
                    // Restores black so that the phone and date text below stay visible.
                    paint.color = Color.BLACK
                }else canvas.drawText(idNum, pageInfo0.pageWidth - 136f, 140f, paint)
                canvas.drawText(phone, pageInfo0.pageWidth - 132f, 160f, paint)

                canvas.drawText(date, 80f, pageInfo0.pageHeight - 60f, paint)

                // Same scaling as the health form, but capped at 90 pixels and without filtering.
                val sign = with(signatureBitmap.height){
                    if(this > 90f){
                        val scaleFactor = 90f / this
                        Bitmap.createScaledBitmap(
                            signatureBitmap, (signatureBitmap.width * scaleFactor).toInt(),
                            (this * scaleFactor).toInt(), false)
                    }else signatureBitmap
                }
                // Centred horizontally, with its top 145 points above the page bottom.
                canvas.drawBitmap(sign, (pageInfo0.pageWidth - sign.width) / 2f, pageInfo0.pageHeight - 145f, paint)

                bitmap.recycle()
                document.finishPage(page)
                close()
            }
            document.writeTo(outputStream)
            document.close()
            // The renderer closes its descriptor too.
            renderer.close()
            outputStream.close()

            return pdfToFile
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Reads the whole file with a single read call into an array sized to the file length.
     */
    fun encodeFileToBase64String(yourFile: File): String {
        val size = yourFile.length().toInt()
        val bytes = ByteArray(size)
        try {
            val buf = BufferedInputStream(FileInputStream(yourFile))
            buf.read(bytes, 0, bytes.size)
            buf.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // Base64.DEFAULT wraps the output with line breaks.
        return Base64.encodeToString(bytes, Base64.DEFAULT)
    }

}
