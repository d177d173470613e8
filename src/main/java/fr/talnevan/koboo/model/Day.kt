package fr.talnevan.koboo.model

/** Weekdays with the ids that business hours use, Monday being 1. */
enum class Day(val id: Int) {
    MONDAY(1), TUESDAY(2), WEDNESDAY(3), THURSDAY(4), FRIDAY(5), SATURDAY(6), SUNDAY(7);

    companion object {
        fun getFromId(id: Int): Day? = values().firstOrNull { it.id == id }
    }
}
