package app.evdaren

/** Item key: built from the row's index and label. */
internal class WheelPickerKey(
    private val key: (Int, String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    /**
     * index must lie within items, or items[index] throws.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
