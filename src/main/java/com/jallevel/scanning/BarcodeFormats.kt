package com.jallevel.scanning

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

/**
 * The format codes the app stores and passes as SCAN_FORMAT, with ZXing's format for each.
 */
internal val barcodeFormats = mapOf(
    1 to BarcodeFormat.CODE_128,
    2 to BarcodeFormat.CODE_39,
    4 to BarcodeFormat.CODE_93,
    8 to BarcodeFormat.CODABAR,
    16 to BarcodeFormat.DATA_MATRIX,
    32 to BarcodeFormat.EAN_13,
    64 to BarcodeFormat.EAN_8,
    128 to BarcodeFormat.ITF,
    256 to BarcodeFormat.QR_CODE,
    512 to BarcodeFormat.UPC_A,
    1024 to BarcodeFormat.UPC_E,
    2048 to BarcodeFormat.PDF_417,
    4096 to BarcodeFormat.AZTEC
)

/**
 * The name shown for a format code, e.g. 256 gives "QR CODE" and 32 gives "EAN 13".
 */
fun getBarcodeFormatName(format: Int): String =
    barcodeFormats[format]?.name?.replace('_', ' ') ?: "UNKNOWN"

/**
 * Decodes the code in an image: its text and format code, or null when it holds none.
 */
internal fun decodeBarcode(source: LuminanceSource): Pair<String, Int>? {
    val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to barcodeFormats.values.toList(),
        DecodeHintType.TRY_HARDER to true,
        DecodeHintType.CHARACTER_SET to "UTF-8"
    )
    val result = try {
        MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), hints)
    } catch (e: ReaderException) {
        return null
    }
    return result.text to barcodeFormats.entries.first { it.value == result.barcodeFormat }.key
}

/**
 * Decodes the code in a picture, e.g. one picked from the gallery.
 */
internal fun decodeBarcodeImage(context: Context, uri: Uri): Pair<String, Int>? {
    val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    return decodeBarcode(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))
}
