/*
 * Severity levels, persisted by constant name through Converters.
 */
package ro.valdatra.app.data

enum class EventSeverity { INFO, WARNING, ALARM }
