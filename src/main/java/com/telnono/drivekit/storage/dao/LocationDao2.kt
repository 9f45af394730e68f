package com.telnono.drivekit.storage.dao

import androidx.room.Dao
import com.telnono.drivekit.storage.RawQueryableDao
import com.telnono.drivekit.storage.entities.LocationEntity

/**
 * Raw-query access to the location table.
 */
@Dao
interface LocationDao2 : RawQueryableDao<LocationEntity>
