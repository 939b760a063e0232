package com.jallevel.scanning

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import java.io.File

/**
 * Draws the content as a code of the given format (a QR code for an unknown one), or gives null
 * when the content can't be drawn in that format.
 */
fun generateBarcodeImage(content: String, format: Int): Bitmap? {
    val barcodeFormat = barcodeFormats[format] ?: BarcodeFormat.QR_CODE
    val square = barcodeFormat == BarcodeFormat.QR_CODE || barcodeFormat == BarcodeFormat.DATA_MATRIX ||
        barcodeFormat == BarcodeFormat.AZTEC
    val matrix = try {
        MultiFormatWriter().encode(
            content, barcodeFormat, 800, if (square) 800 else 320,
            mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")
        )
    } catch (e: Exception) {
        return null
    }
    val pixels = IntArray(matrix.width * matrix.height) { i ->
        if (matrix[i % matrix.width, i / matrix.width]) Color.BLACK else Color.WHITE
    }
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}

/**
 * Saves the image as a PNG picture in the gallery, named after its format, and tells the user
 * whether that worked.
 */
fun saveImageToGallery(context: Context, bitmap: Bitmap, format: Int) {
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, "${getBarcodeFormatName(format).replace(' ', '_')}_${System.currentTimeMillis()}.png")
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
    }
    val saved = try {
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        uri != null && context.contentResolver.openOutputStream(uri)?.use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        } == true
    } catch (e: Exception) {
        false
    }
    Toast.makeText(context, if (saved) R.string.save_success else R.string.save_error, Toast.LENGTH_SHORT).show()
}

/**
 * Shares the image as a PNG through a share chooser, with a content Uri the receiver may read.
 */
fun shareQRImage(context: Context, bitmap: Bitmap) {
    val file = File(context.cacheDir, "images").apply { mkdirs() }.resolve("code.png")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND)
        .setType("image/png")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(intent, null))
}
