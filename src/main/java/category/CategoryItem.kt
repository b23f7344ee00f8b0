package category

/** A category row; type 1 all, 2 streaming, 3 gaming, 4 social, 5 WhatsApp; recommend 1 marks it recommended. */
class CategoryItem(val type: Int, var connected: Boolean, val name: String, val recommend: Int) {
    /** The connected place shown on the row while [connected]. */
    var place = ""

    companion object {
        val categories: MutableList<CategoryItem> = ArrayList()
    }
}
