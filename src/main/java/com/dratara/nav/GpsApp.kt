package com.dratara.nav

import android.app.Application
import com.dratara.nav.data.local.AppDatabase

/**
 * The application object: holds the database and the service clients the screens share.
 */
class GpsApp : Application() {
    val database: AppDatabase by lazy { AppDatabase.getInstance(this) }
}
