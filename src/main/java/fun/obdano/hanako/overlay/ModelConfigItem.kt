/*
 * Private record of a label, a model name, an optional provider name and a purpose.
 */
package `fun`.obdano.hanako.overlay

import `fun`.obdano.hanako.data.ModelPurpose

private data class ModelConfigItem(
    val label: String,
    val model: String,
    val providerName: String?,
    val purpose: ModelPurpose
)
