package com.example.servicestatusapp

private class ItemKeyAtIndex(
    private val key: (Any) -> Any,
    private val items: List<Pair<Triple<String, Double, Double>, Float>>,
) : (Int) -> Any {
    /**
     * Maps a list index to the key of the item at that index. index must be within the bounds of
     * items, or List.get throws.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
