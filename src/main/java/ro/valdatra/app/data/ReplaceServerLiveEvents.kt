/*
 * Replaces one panel's server_live events with a new list, deleting and inserting in a single
 * transaction.
 */
package ro.valdatra.app.data

import androidx.room.withTransaction

private suspend fun ValdaTraRepository.replaceServerLiveEvents(panelId: Long, events: List<EventEntity>) {
    db.withTransaction {
        db.eventDao().deleteBySource(panelId, "server_live")
        // An empty list simply clears that panel's server_live rows.
        if (events.isNotEmpty()) db.eventDao().insertAll(events)
    }
}
