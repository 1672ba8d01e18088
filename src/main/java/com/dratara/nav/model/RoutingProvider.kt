/*
 * Lists two routing backends, VALHALLA and TOMTOM, as enum constants.
 */
package com.dratara.nav.model

enum class RoutingProvider { VALHALLA, TOMTOM }
