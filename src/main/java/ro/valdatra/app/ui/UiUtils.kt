/*
 * Formats an epoch-millisecond timestamp as date-time text in the default locale and time zone.
 */
package ro.valdatra.app.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
fun formatTs(ms: Long): String = fmt.format(Date(ms))
