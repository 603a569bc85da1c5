/*
 * Renders a labelled, fixed-height editor for prompt content that is bound to a MutableState owned
 * by the caller, so every edit is written straight into that state. Each change passes through one
 * filter that strips zero-width spaces before it is stored. Because invoke is not marked operator,
 * composable code must call it by name.
 */
package `fun`.obdano.hanako.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import `fun`.obdano.hanako.chat.IOSColors

internal data class PromptContentField(
    val promptContent: MutableState<String>
) {
    @Composable
    fun invoke() {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "提示词内容",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium
                )

                Spacer(modifier = Modifier.height(8.dp))

                OutlinedTextField(
                    value = promptContent.value,
                    onValueChange = { newContent ->
                        // 在更新前检查并移除零宽空格
                        val cleanedContent = newContent.replace("\u200B", "")
                        promptContent.value = cleanedContent
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(300.dp),
                    placeholder = {
                        Text(
                            text = "输入提示词内容...",
                            color = IOSColors.tertiaryLabel
                        )
                    },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = IOSColors.blue,
                        unfocusedBorderColor = Color.Transparent
                    )
                )
            }
        }

}
