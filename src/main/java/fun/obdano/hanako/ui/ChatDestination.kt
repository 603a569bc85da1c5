package `fun`.obdano.hanako.ui

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import `fun`.obdano.hanako.chat.ChatViewModel

/** The "chat" route: hands the chat screen its view model. */
@Composable
fun ChatScreen() {
    `fun`.obdano.hanako.chat.ChatScreen(viewModel<ChatViewModel>())
}
