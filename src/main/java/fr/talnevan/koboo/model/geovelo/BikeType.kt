/*
 * The bike kinds; LongTimeBookRequest stores the constant's name as text.
 */
package fr.talnevan.koboo.model.geovelo

enum class BikeType {
    ELECTRICAL,
    TRADITIONAL
}
