/*
 * Lists the selectable routing profiles, each tied to a string resource for its label.
 */
package com.dratara.nav.model

import com.dratara.nav.R

enum class VehicleProfile(val labelResId: Int) {
    CAR(R.string.profile_car),
    TRUCK(R.string.profile_truck),
    MOTORCYCLE(R.string.profile_motorcycle),
    BICYCLE(R.string.profile_bicycle),
    PEDESTRIAN(R.string.profile_pedestrian),
    EV(R.string.profile_ev),
    TRANSIT(R.string.profile_transit)
}
