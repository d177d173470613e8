/*
 * Lists the site kinds by their server key and maps each kind to its map marker; unavailable sites
 * share one marker whatever their kind.
 */
package fr.talnevan.koboo.model

import fr.talnevan.koboo.R

/**
 * Each key must equal the server's type string; Site falls back to TYPE_CONTAINER when none
 * matches.
 */
enum class SiteType(val key: String) {
    TYPE_CONTAINER("container"),
    TYPE_FREE_FLOATING("free_floating"),
    TYPE_NO_LOCK("no_lock"),
    TYPE_LONG_TIME("long_time")
}

/**
 * This when has no else branch, so a new constant will not compile until it gets a marker here.
 */
val SiteType.drawableId: Int
    get() = when (this) {
        SiteType.TYPE_CONTAINER -> R.drawable.marker_site_container_resgen
        SiteType.TYPE_FREE_FLOATING -> R.drawable.marker_site_free_floating_resgen
        SiteType.TYPE_NO_LOCK -> R.drawable.marker_site_no_lock_resgen
        SiteType.TYPE_LONG_TIME -> R.drawable.marker_site_long_time_resgen
    }

val SiteType.unavailableDrawableId: Int get() = R.drawable.marker_site_unavailable_resgen
