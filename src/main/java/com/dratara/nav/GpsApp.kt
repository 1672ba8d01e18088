package com.dratara.nav

import android.app.Application

/**
 * The application object: holds the database and the service clients the screens share.
 */
class GpsApp : Application()
