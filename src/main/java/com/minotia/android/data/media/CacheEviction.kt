package com.minotia.android.data.media

/**
 * The least-recently-used files, oldest first, until [files] fits in [budgetBytes].
 *
 * Files of the same age are ordered by name, so the result does not depend on listing order.
 *
 * The most recently used file is never evicted, whatever the budget.
 */
fun filesToEvict(files: List<CachedFile>, budgetBytes: Long): List<String> {
    require(budgetBytes >= 0) { "the budget cannot be negative, was $budgetBytes" }

    var total = files.sumOf { it.sizeBytes }
    // An empty list, or files at or under the budget, evict nothing.
    if (total <= budgetBytes) return emptyList()

    val oldestFirst = files.sortedWith(compareBy({ it.lastUsedMillis }, { it.name }))
    val keep = oldestFirst.lastOrNull()?.name
    val victims = mutableListOf<String>()

    for (file in oldestFirst) {
        if (total <= budgetBytes) break
        // A single 40 MiB file with a 32 MiB budget stays, so a file just written survives its own
        // trim.
        if (file.name == keep) continue
        victims += file.name
        total -= file.sizeBytes
    }

    return victims
}
