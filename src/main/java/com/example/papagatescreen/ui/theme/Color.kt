/*
 * Named colours; ToastType uses the success and error ones for toast backgrounds.
 */
package com.example.papagatescreen.ui.theme

import androidx.compose.ui.graphics.Color

val successGreen = Color(0xFF2E7D32)
val warningYellow = Color(0xFFF9A825)
val errorRed = Color(0xFFD32F2F)
