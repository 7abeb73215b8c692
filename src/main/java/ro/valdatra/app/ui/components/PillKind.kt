/*
 * Declares the five kinds a pill can take.
 */
package ro.valdatra.app.ui.components

enum class PillKind { Danger, Warning, Success, Neutral, Amber }
