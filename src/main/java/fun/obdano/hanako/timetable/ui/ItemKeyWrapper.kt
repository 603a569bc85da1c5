package `fun`.obdano.hanako.timetable.ui

// Maps an item index to the key of the item at that index.
internal class ItemKeyWrapper(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * An index outside items throws; key must never return null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
