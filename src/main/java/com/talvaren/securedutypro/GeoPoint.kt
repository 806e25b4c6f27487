/*
 * Coordinate pair where latitude and longitude may each be null independently.
 */
package com.talvaren.securedutypro

data class GeoPoint(val latitude: Double?, val longitude: Double?)
