/*
 * Room converters that store EventType and EventSeverity as their constant names rather than
 * ordinals.
 */
package ro.valdatra.app.data

import androidx.room.TypeConverter

class Converters {
    /**
     * valueOf throws IllegalArgumentException if a stored name no longer matches a constant.
     */
    @TypeConverter fun toEventType(value: String): EventType = EventType.valueOf(value)
    @TypeConverter fun fromEventType(value: EventType): String = value.name

    @TypeConverter fun toSeverity(value: String): EventSeverity = EventSeverity.valueOf(value)
    @TypeConverter fun fromSeverity(value: EventSeverity): String = value.name
}
