/*
 * Immutable route value linking a named route to a site id, with its stopCount; equality compares
 * all fields.
 */
package com.talvaren.securedutypro

data class PatrolRouteOption(val id: Int, val siteId: Int, val name: String, val stopCount: Int)
