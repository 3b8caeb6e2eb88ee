/*
 * Encodes a URL as a QR code bitmap with ZXing and shows it scaled to a square of size dp.
 * Encoding happens only when the URL changes.
 */
package com.example.papagatescreen.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/**
 * 把链接绘制为二维码，边长 size dp
 */
@Composable
fun QRCodePreview(url: String, size: Int) {
    // Keyed on url alone, so changing size rescales the cached bitmap without re-encoding.
    val bitmap = remember(url) {
        // 每个模块一个像素，显示时放大且不做平滑
        val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 0, 0)
        // Pixels are filled row by row: index i maps to x = i % width, y = i / width. With width
        // 29, index 30 is module (1, 1).
        val pixels = IntArray(matrix.width * matrix.height) {
            if (matrix[it % matrix.width, it / matrix.width]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
        }
        // One pixel per module keeps the bitmap small; enlarging it is left to the Image.
        Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888).asImageBitmap()
    }
    Image(
        bitmap = bitmap,
        contentDescription = "补费二维码",
        modifier = Modifier.size(size.dp),
        filterQuality = FilterQuality.None
    )
}
