/*
 * Runs the app as one activity that draws DashboardScreen. The ViewModel comes from viewModels(),
 * so it is kept across configuration changes, and the stored settings choose the colour scheme
 * around everything the screen draws.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.example.ui.DashboardScreen
import com.example.ui.TerminkoViewModel

class MainActivity : ComponentActivity() {
    private val viewModel: TerminkoViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Collecting the settings here makes the whole theme recompose each time the stored
            // darkTheme flag changes.
            val settings by viewModel.settings.collectAsState()
            // Light until the settings row has been read.
            MaterialTheme(colorScheme = if (settings?.darkTheme == true) darkColorScheme() else lightColorScheme()) {
                DashboardScreen(viewModel)
            }
        }
    }
}
