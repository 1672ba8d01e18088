/*
 * Tests plain model rules: checkPlateRestriction across emission, odd-even and permit zones, plate
 * parity, the traffic jam factor, incident activity, departure time display, warning type parsing
 * and timezone names from longitude.
 */
package com.dratara.nav.model

import com.dratara.nav.util.TimezoneUtil
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelRulesTest {
    /**
     * Builds a minimal zone of the given type; only the required class and the exemptions vary
     * between cases.
     */
    private fun zone(type: RestrictionType, required: String? = null, exemptions: List<String> = emptyList()) =
        RestrictionZone("z", "Zone", type, "", emptyList(), requiredEmissionClass = required, exemptions = exemptions)

    private fun restricted(plate: PlateInfo, zone: RestrictionZone) = checkPlateRestriction(plate, zone) is RestrictionCheckResult.RESTRICTED

    @Test
    fun plateRestrictionBranches() {
        val lez = zone(RestrictionType.EMISSION_CLASS, "euro_5")
        // euro_4 ranks below euro_5, and the result names both classes.
        assertEquals(RestrictionCheckResult.RESTRICTED("Vehicle emission class euro_4 below required euro_5"), checkPlateRestriction(PlateInfo(emissionClass = "euro_4"), lez))
        assertFalse(restricted(PlateInfo(emissionClass = "euro_6"), lez))
        // A plate with no emission class is not restricted, while one whose class is not a euro
        // number, such as "diesel", is restricted.
        assertFalse(restricted(PlateInfo(), lez))
        assertTrue(restricted(PlateInfo(emissionClass = "diesel"), lez))
        // A zone with no required class, or with a required class that is not a euro number such
        // as "green", restricts nobody.
        assertFalse(restricted(PlateInfo(emissionClass = "euro_4"), zone(RestrictionType.EMISSION_CLASS)))
        assertFalse(restricted(PlateInfo(emissionClass = "euro_1"), zone(RestrictionType.EMISSION_CLASS, "green")))

        // The expectation follows today's date, so the test holds on odd and even days alike: an
        // even plate is restricted on odd days and an odd plate on even days.
        val oddDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) % 2 == 1
        val oddEven = zone(RestrictionType.ODD_EVEN)
        assertEquals(oddDay, restricted(PlateInfo("ABC-1234"), oddEven))
        assertEquals(!oddDay, restricted(PlateInfo("ABC-1237"), oddEven))
        // An electric vehicle passes an odd-even zone whatever its plate.
        assertFalse(restricted(PlateInfo("ABC-1234", isElectric = true), oddEven))

        val permit = zone(RestrictionType.PERMIT_ONLY)
        // A congestion-charge zone treats a vehicle without a permit as restricted, with the same
        // message as a permit-only zone.
        assertEquals(RestrictionCheckResult.RESTRICTED("Zone requires permit or payment"), checkPlateRestriction(PlateInfo(), zone(RestrictionType.CONGESTION_CHARGE)))
        assertFalse(restricted(PlateInfo(hasPermit = true), permit))
        // Being electric helps only where the zone lists "electric" among its exemptions.
        assertFalse(restricted(PlateInfo(isElectric = true), zone(RestrictionType.PERMIT_ONLY, exemptions = listOf("electric"))))
        assertTrue(restricted(PlateInfo(isElectric = true), permit))
        assertTrue(restricted(PlateInfo(isHybrid = true), zone(RestrictionType.PERMIT_ONLY, exemptions = listOf("electric", "hybrid"))))
    }

    @Test
    fun plateParity() {
        // Parity comes from the last digit of the plate: "AB12" ends in 2 and is even, "7AB" has 7
        // and is odd, and a plate with no digit counts as odd.
        assertEquals(listOf(true to false, false to true, false to true), listOf("AB12", "7AB", "").map { PlateInfo(it).run { isEven to isOdd } })
    }

    @Test
    fun jamFactorActiveIncidentsDepartureTimesAndWarningTypes() {
        // The jam factor is 1 - speed / reference: 30 against a free-flow speed of 60 gives 0.5,
        // and the free-flow speed is used instead of the limit.
        assertEquals(0.5f, TrafficFlowMeasurement(lat = 0.0, lng = 0.0, speed = 30.0, freeFlowSpeed = 60.0, speedLimit = 120.0).jamFactor)
        // Without a free-flow speed the limit is the reference: 1 - 25/100 = 0.75.
        assertEquals(0.75f, TrafficFlowMeasurement(lat = 0.0, lng = 0.0, speed = 25.0, speedLimit = 100.0).jamFactor)
        // A speed above the reference clamps to 0 rather than going negative, and with no
        // reference at all the factor is 0.
        assertEquals(0f, TrafficFlowMeasurement(lat = 0.0, lng = 0.0, speed = 90.0, freeFlowSpeed = 60.0).jamFactor)
        assertEquals(0f, TrafficFlowMeasurement(lat = 0.0, lng = 0.0, speed = 10.0).jamFactor)

        val now = System.currentTimeMillis()
        // An end time of 0 means no end, so that incident is active, as is one ending in a minute;
        // one that ended a minute ago is not.
        assertEquals(listOf(true, true, false), listOf(0L, now + 60_000, now - 60_000).map { TrafficIncident("i", 0.0, 0.0, "accident", endTime = it).isActive })

        // Times are seconds after midnight: 29_100 s is 8 h 5 min, and 90_000 s is 25 h, which
        // wraps to "01:00".
        assertEquals(listOf("08:05", "01:00"), listOf(29_100, 90_000).map { StopDeparture("1", "", "", "", it, "t").displayTime })

        // fromString accepts the constant name and a capitalised form such as "Roadworks".
        // Anything it does not match, here the lowercase "pothole" and the empty string, falls
        // back to HAZARD.
        assertEquals(listOf(WarningType.POTHOLE, WarningType.ROADWORKS, WarningType.STOP_SIGN, WarningType.HAZARD, WarningType.HAZARD),
            listOf("POTHOLE", "Roadworks", "STOP_SIGN", "pothole", "").map { WarningType.fromString(it) })
    }

    @Test
    fun timezoneFromLongitude() {
        // a longitude between the hours rounds to the nearest one: Athens, 23.7 degrees east, is UTC+2
        for ((lng, hours) in listOf(23.7 to 2, 30.0 to 2, -37.4 to -2)) {
            // -37.4 / 15 = -2.49 rounds to -2, and 30.0 / 15 is exactly 2. The returned name must
            // be the display name of some zone at that offset.
            val name = TimezoneUtil.getTimezoneName(37.9, lng)
            assertTrue(name, TimeZone.getAvailableIDs(hours * 3_600_000).any { TimeZone.getTimeZone(it).displayName == name })
        }
    }
}
