/*
 * Builds each detail route by appending the id as a path segment without encoding, so id "7" gives
 * "hanako_history_detail/7".
 */
package `fun`.obdano.hanako.ui

/** Route strings for the settings destinations that take an argument. */
fun assistantDetailRoute(id: String): String = "settings_assistant_detail/$id"

fun providerDetailRoute(id: String): String = "settings_provider_detail/$id"

fun historyDetailRoute(id: String): String = "hanako_history_detail/$id"
