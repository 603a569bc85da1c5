/*
 * Serializable two-constant enum of question types, encoded by constant name.
 */
package `fun`.obdano.hanako.data

import kotlinx.serialization.Serializable

@Serializable
enum class QuestionType {
    CHOICE,
    SUBJECTIVE,
}
