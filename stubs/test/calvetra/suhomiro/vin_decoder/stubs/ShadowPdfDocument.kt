// Stand-in for the platform's PDF renderer (android.graphics.pdf.PdfDocument), which does not run under Robolectric:
// a shadow, registered in robolectric.properties, that keeps the text lines and bitmap boxes a page's canvas draws
// and writes them as a small PDF.
package calvetra.suhomiro.vin_decoder.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class PageCanvas(val info: PdfDocument.PageInfo) : Canvas() {
        val content = StringBuilder()

        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            val escaped = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
            content.append("BT /F1 ${paint.textSize} Tf $x ${info.pageHeight - y} Td ($escaped) Tj ET\n")
        }

        /**
         * Writes a filled box of the bitmap's size, not its pixels as PdfDocument does.
         */
        override fun drawBitmap(bitmap: Bitmap, left: Float, top: Float, paint: Paint?) {
            content.append("$left ${info.pageHeight - top - bitmap.height} ${bitmap.width} ${bitmap.height} re f\n")
        }
    }

    private val pages = mutableListOf<PageCanvas>()

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page = ReflectionHelpers.callConstructor(
        PdfDocument.Page::class.java,
        ClassParameter.from(Canvas::class.java, PageCanvas(info).also { pages += it }),
        ClassParameter.from(PdfDocument.PageInfo::class.java, info)
    )

    /**
     * Empty; PdfDocument throws IllegalStateException for a page that isn't the current one.
     */
    @Implementation
    fun finishPage(page: PdfDocument.Page) {}

    /**
     * Empty, so the document stays usable; a closed PdfDocument throws IllegalStateException on
     * further calls.
     */
    @Implementation
    fun close() {}

    @Implementation
    fun writeTo(out: OutputStream) {
        val objects = mutableListOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${5 + 2 * it} 0 R" }}] /Count ${pages.size} >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        )
        pages.forEachIndexed { i, page ->
            objects += "<< /Length ${page.content.length} >>\nstream\n${page.content}endstream"
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${page.info.pageWidth} ${page.info.pageHeight}] " +
                "/Contents ${4 + 2 * i} 0 R /Resources << /Font << /F1 3 0 R >> >> >>"
        }
        val pdf = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, body -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$body\nendobj\n") } }
        val xref = pdf.length
        pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { pdf.append(String.format("%010d 00000 n \n", it)) }
        pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(pdf.toString().toByteArray(Charsets.ISO_8859_1))
    }
}
