package app.evdaren

/** Content type: null for every row. */
internal class WheelPickerContentType(private val items: List<String>) : (Int) -> Any? {
    /**
     * The read keeps the bounds check: an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? { items[index]; return null }
}
