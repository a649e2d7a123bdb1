/*
 * Holds three composable lambdas created once as object properties, so the same instances can be
 * passed as slot content instead of new lambdas being built on every recomposition. Two draw
 * Material icons at 18 dp and one draws a short bold label; they share no state.
 */
package com.example.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Vnaprej ustvarjene kompozabilne lambde za nadzorno ploščo
 */
object ComposableSingletonsDashboardScreenKt {

    /**
     * No tint is given, so the icon takes the default content color of wherever it is placed.
     */
    internal val markAllReadIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Check,
            contentDescription = "Označi vse kot prebrano",
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * The tint is read from the enclosing MaterialTheme each time this composes, so it follows
     * theme changes.
     */
    internal val clearAllIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = "Počisti vse",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onErrorContainer
        )
    }

    internal val newBadgeText: @Composable () -> Unit = {
        Text("NOV", fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}
