package com.galrelin.elder.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** SOS red, also the error colour. */
val ElderSosRed = Color(0xFFD32F2F)
private val ElderGreen = Color(0xFF2E7D32)

@Composable
fun ElderTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = lightColorScheme(primary = ElderGreen, error = ElderSosRed), content = content)
}
