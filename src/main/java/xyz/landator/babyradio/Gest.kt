/*
 * Immutable value: born and late flags, a week count and three display strings.
 */
package xyz.landator.babyradio

data class Gest(val born: Boolean, val late: Boolean, val week: Int, val weekText: String, val remainText: String, val tip: String)
