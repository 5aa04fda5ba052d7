/*
 * A ScrollView takes one direct child, so one vertical LinearLayout holds an ImageView per page.
 * loadAsset copies the asset to a file for loadFile, which opens a read-only descriptor and a
 * PdfRenderer, lets showPages render and swap the pages in, then closes both before calling back;
 * the finished bitmaps need neither.
 */
package com.dalvirel.demosot.utility

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import java.io.File
import java.io.FileOutputStream

/**
 * Shows every page of a PDF, one under the other, in a vertical scroll. Each page is rendered
 * once with PdfRenderer into a bitmap as wide as the view (or the screen, before the view has been
 * laid out). Call the load methods on the main thread; rendering runs there and the callback gets
 * the page count once all pages are shown. A file that cannot be opened or read as a PDF throws
 * from the load method and leaves the previous pages in place.
 */
class PdfRendererView(context: Context, attrs: AttributeSet?) : ScrollView(context, attrs) {

    private val pagesLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
    }

    init {
        addView(pagesLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun loadFile(file: File, onLoaded: (Int) -> Unit) {
        // use closes the renderer, then the descriptor, both on return and when any page throws.
        val pageCount = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            PdfRenderer(descriptor).use { renderer -> showPages(renderer) }
        }
        // Never reached when opening or rendering throws, so the callback means the new pages are
        // on screen.
        onLoaded(pageCount)
    }

    /**
     * Copies the asset into the cache dir under its own file name (replacing an earlier copy),
     * since PdfRenderer needs a seekable file, then loads that copy.
     */
    fun loadAsset(assetName: String, onLoaded: (Int) -> Unit) {
        // Only the last path segment names the copy, so docs/a.pdf and a.pdf write the same cache
        // file.
        val file = File(context.cacheDir, File(assetName).name)
        context.assets.open(assetName).use { input ->
            FileOutputStream(file).use { output -> input.copyTo(output) }
        }
        loadFile(file, onLoaded)
    }

    private fun showPages(renderer: PdfRenderer): Int {
        val width = pageWidth()
        val images = ArrayList<ImageView>()
        for (index in 0 until renderer.pageCount) {
            renderer.openPage(index).use { page ->
                val height = if (page.width > 0) (page.height.toLong() * width / page.width).toInt() else width
                // createBitmap rejects a zero size, so a page that scales below 1 px still gets 1.
                val bitmap = Bitmap.createBitmap(width, height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                // PDF pages have no background of their own.
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                images.add(ImageView(context).apply {
                    adjustViewBounds = true
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setImageBitmap(bitmap)
                })
            }
        }
        pagesLayout.removeAllViews()
        for (image in images) {
            pagesLayout.addView(image, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        scrollTo(0, 0)
        return images.size
    }

    private fun pageWidth(): Int {
        // width is 0 before the first layout, making available 0 or less; a laid-out 1080 px view
        // with 16 px padding on each side gives 1048.
        val available = width - paddingLeft - paddingRight
        return if (available > 0) available else resources.displayMetrics.widthPixels.coerceAtLeast(1)
    }
}
