/*
 * Maps the storage layer's enum types and Version to and from SQLite column values for Room. Room
 * calls a from method when it binds a parameter or writes a column of one of these types, and the
 * matching to method when it reads the column back. Most types are written as a String taken from
 * their value property, while EntityState and TripEntityStatus are written as an Int. Only the
 * CrashEntityType, TripEntityStatus and Version converters accept and return null; the others need
 * a non-null input.
 */
package com.telnono.drivekit.storage

import androidx.room.TypeConverter
import com.telnono.drivekit.storage.entities.ActivityType
import com.telnono.drivekit.storage.entities.BatteryEntityState
import com.telnono.drivekit.storage.entities.ConnectivityEntity
import com.telnono.drivekit.storage.entities.CrashEntityType
import com.telnono.drivekit.storage.entities.DeviceEntityType
import com.telnono.drivekit.storage.entities.DistractionType2
import com.telnono.drivekit.storage.entities.DriveModeEntity
import com.telnono.drivekit.storage.entities.EntityState
import com.telnono.drivekit.storage.entities.TripEntityEvent
import com.telnono.drivekit.storage.entities.TripEntityStatus
import com.telnono.octokit.common.Version

internal class DbConverters {

  @TypeConverter
  fun fromBatteryEntityState(batteryEntityState: BatteryEntityState): String {
    return batteryEntityState.value
  }

  @TypeConverter
  fun fromCrashEntityType(entityType: CrashEntityType?): String? {
    return entityType?.value
  }

  @TypeConverter
  fun fromDeviceEntityType(deviceEntityType: DeviceEntityType): String {
    return deviceEntityType.value
  }

  @TypeConverter
  fun fromDistractionEntityType(entityType: DistractionType2): String {
    return entityType.value
  }

  @TypeConverter
  fun fromEntityState(entityState: EntityState): Int {
    return entityState.value
  }

  @TypeConverter
  fun fromEventEntityType(entityType: ActivityType): String {
    return entityType.value
  }

  @TypeConverter
  fun fromTripEntityEvent(entityEvent: TripEntityEvent): String {
    return entityEvent.value
  }

  @TypeConverter
  fun fromTripEntityMode(entityTripMode: DriveModeEntity): String {
    return entityTripMode.value
  }

  @TypeConverter
  fun fromTripEntityStatus(tripEntityStatus: TripEntityStatus?): Int? {
    return tripEntityStatus?.value
  }

  @TypeConverter
  fun fromTripEntityType(entityType: ConnectivityEntity): String {
    return entityType.value
  }

  /**
   * The string readers from here on look the stored text up through each type's valueOf.
   */
  @TypeConverter
  fun toBatteryEntityState(batteryEntityState: String): BatteryEntityState {
    return BatteryEntityState.valueOf(batteryEntityState)
  }

  @TypeConverter
  fun toCrashEntityType(entityType: String?): CrashEntityType? {
    return if (entityType == null) null else CrashEntityType.valueOf(entityType)
  }

  @TypeConverter
  fun toDeviceEntityType(deviceEntityType: String): DeviceEntityType {
    return DeviceEntityType.valueOf(deviceEntityType)
  }

  @TypeConverter
  fun toDistractionEntityType(entityType: String): DistractionType2 {
    return DistractionType2.valueOf(entityType)
  }

  /**
   * Scans the entries for the one whose value equals the column. Because first throws
   * NoSuchElementException when nothing matches, an unknown stored number makes the read fail.
   */
  @TypeConverter
  fun toEntityState(entityState: Int): EntityState {
    return EntityState.entries.first { it.value == entityState }
  }

  @TypeConverter
  fun toEventEntityType(entityType: String): ActivityType {
    return ActivityType.valueOf(entityType)
  }

  @TypeConverter
  fun toTripEntityEvent(rawValue: String): TripEntityEvent {
    return TripEntityEvent.valueOf(rawValue)
  }

  @TypeConverter
  fun toTripEntityMode(entityTripMode: String): DriveModeEntity {
    return DriveModeEntity.valueOf(entityTripMode)
  }

  @TypeConverter
  fun toTripEntityStatus(tripEntityStatus: Int?): TripEntityStatus? {
    // Unlike toEntityState, firstOrNull returns null in two cases: a NULL column, where the
    // predicate is false for every entry, and any number that no entry carries. Neither case
    // throws.
    return TripEntityStatus.entries.firstOrNull {
      val intValue = it.value
      tripEntityStatus != null && intValue == tripEntityStatus
    }
  }

  @TypeConverter
  fun toTripEntityType(entityType: String): ConnectivityEntity {
    return ConnectivityEntity.valueOf(entityType)
  }

  /**
   * Stored as the Version's toString text, and toVersion rebuilds it with the Version(String)
   * constructor. NULL stays null in both directions.
   */
  @TypeConverter
  fun fromVersion(version: Version?): String? = version?.toString()

  @TypeConverter
  fun toVersion(value: String?): Version? = value?.let { Version(it) }
}
