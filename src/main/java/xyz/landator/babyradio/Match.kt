/*
 * Immutable result: a level label, an optional member object and a list of candidate JSON objects.
 */
package xyz.landator.babyradio

import org.json.JSONObject

data class Match(val level: String, val member: JSONObject?, val candidates: List<JSONObject>)
