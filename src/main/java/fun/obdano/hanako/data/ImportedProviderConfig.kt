/*
 * Provider connection settings where only the name may be null; unlike the other data classes
 * here, this one is not marked Serializable.
 */
package `fun`.obdano.hanako.data

data class ImportedProviderConfig(
    val kind: ProviderKind,
    val name: String?,
    val baseUrl: String,
    val apiKey: String,
)
