package com.example.servicestatusapp

private class ItemKeyAtIndex(
    private val key: (Any) -> Any,
    private val items: List<Pair<Triple<String, Double, Double>, Float>>,
) : (Int) -> Any {
    /**
     * Maps a list index to the key of the item at that index. p1 must be within the bounds of
     * items, or List.get throws.
     */
    override fun invoke(p1: Int): Any {
        return key(
            this@ItemKeyAtIndex.items.get(
                index = p1
            )
        )
    }
}
