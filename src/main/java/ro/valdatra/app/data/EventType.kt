/*
 * Event categories, stored in Room by constant name, not ordinal.
 */
package ro.valdatra.app.data

enum class EventType { FIRE, FAULT, DISABLED, RESTORE, TEST }
