/*
 * Builds a single-choice dialog of server locations with an Auto row first and a ping label on
 * each, then saves the picked mode or location to FobosServers and reloads a running service.
 */
package io.nekohasekai.sagernet.ui

import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.core.FobosServers

internal fun MainActivity.showLocationPickerDialog(
    list: List<FobosServers.Location>,
    pings: Map<String, Int>,
    bestId: String?,
) {
    // No dialog is built once the activity is finishing or destroyed.
    if (isFinishing || isDestroyed) return
    if (list.isEmpty()) {
        Toast.makeText(this, R.string.fobos_location_none, Toast.LENGTH_LONG).show()
        return
    }

    val items = ArrayList<String>()
    items.add("🚀 Авто — быстрейшая локация")
    list.forEach { loc ->
        val ms = pings[loc.id] ?: -1
        // Only the location matching bestId gets a star; a null bestId stars none.
        val starred = if (loc.id == bestId) " ★" else ""
        items.add(if (ms >= 0) "${loc.name} — $ms мс$starred" else "${loc.name} — нет связи")
    }

    // selectedIndex 0 = Авто; otherwise 1 + index of the pinned location.
    var selectedIndex = 0
    // In auto mode the Auto row stays checked; if the pinned location is not in the list, the
    // index also stays 0.
    if (!FobosServers.autoMode()) {
        val sel = list.indexOfFirst { it.id == FobosServers.selected()?.id }
        if (sel >= 0) selectedIndex = sel + 1
    }

    MaterialAlertDialogBuilder(this)
        .setTitle(R.string.fobos_location_title)
        .setSingleChoiceItems(items.toTypedArray(), selectedIndex) { dialog, which ->
            if (which == 0) {
                FobosServers.setAutoMode(true)
                Toast.makeText(this, "Локация: Авто (быстрейшая)", Toast.LENGTH_SHORT).show()
            } else {
                // Row which maps to list[which - 1] because row 0 is Auto, e.g. row 3 is list[2].
                val loc = list[which - 1]
                FobosServers.setAutoMode(false)
                FobosServers.setSelected(loc.id)
                Toast.makeText(
                    this,
                    getString(R.string.fobos_location_set, loc.name),
                    Toast.LENGTH_SHORT,
                ).show()
            }
            dialog.dismiss()
            // Reload the running service so the new location takes effect.
            if (SagerNet.started) SagerNet.reloadService()
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}
