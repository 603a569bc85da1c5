package `fun`.obdano.hanako

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import `fun`.obdano.hanako.ui.HanakoApp
import `fun`.obdano.hanako.ui.theme.HanakoTheme

/** The launcher activity: hosts the Compose shell. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { HanakoTheme { HanakoApp() } }
    }
}
