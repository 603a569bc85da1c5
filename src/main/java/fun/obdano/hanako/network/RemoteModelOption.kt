/*
 * Holds a model id and a display label that defaults to that id.
 */
package `fun`.obdano.hanako.network

data class RemoteModelOption(
    val id: String,
    val displayName: String = id,
)
