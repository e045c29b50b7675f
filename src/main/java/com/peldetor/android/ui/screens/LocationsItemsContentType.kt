/*
 * Fetches the item at the index and applies the supplied content-type function to it. An
 * out-of-range index throws.
 */
package com.peldetor.android.ui.screens

// Maps an item index to the content type of the item at that index.
class LocationsItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
