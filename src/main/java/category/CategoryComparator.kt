package category

/** Recommended first, then types in the order 5, 4, 2, 3, 1. */
class CategoryComparator : Comparator<CategoryItem> {
    override fun compare(a: CategoryItem, b: CategoryItem): Int =
        compareValuesBy(a, b, { if (it.recommend == 1) 0 else 1 }, { ORDER.indexOf(it.type) })

    private companion object {
        val ORDER = listOf(5, 4, 2, 3, 1)
    }
}
