package com.telnono.drivekit.storage.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.telnono.drivekit.storage.RawQueryableDao;
import com.telnono.drivekit.storage.entities.DeviceEntity;
import com.telnono.drivekit.storage.entities.DeviceEntityType;
import com.telnono.octokit.common.Version;

import java.util.List;

/**
 * Settings store keyed by string, holding each setting as a DeviceEntity; the raw-query methods
 * come from RawQueryableDao, so callers can run queries beyond these methods. The same device rows
 * as DeviceDao: getByName looks up the MAC address, findByPosition major and minor, the Boolean
 * setters write calibrated, activated and primary, setLong and putLong lastSeen and firstSeen,
 * setVersion and putVersion the hardware and firmware versions.
 */
@Dao
public interface SettingDao extends RawQueryableDao<DeviceEntity> {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(DeviceEntity setting);

    @Query("DELETE FROM device WHERE id = :key")
    void removeByKey(String key);

    @Query("SELECT * FROM device WHERE id = :key")
    DeviceEntity getByKey(String key);

    @Query("SELECT * FROM device")
    List<DeviceEntity> getAll();

    @Query("DELETE FROM device")
    void deleteAll();

    @Query("SELECT COUNT(*) FROM device")
    int count();

    @Query("SELECT * FROM device WHERE macAddress = :name")
    DeviceEntity getByName(String name);

    @Query("UPDATE device SET calibrated = :value WHERE id = :name")
    void updateBoolean(String name, boolean value);

    @Query("SELECT * FROM device WHERE type = :type")
    List<DeviceEntity> findByFilter(DeviceEntityType type);

    /**
     * The result is LiveData, so observers are notified again whenever the stored entity under
     * this key changes.
     */
    @Query("SELECT * FROM device WHERE id = :key")
    LiveData<DeviceEntity> observeByKey(String key);

    /**
     * Both position and offset are passed through as given; any bounds checking is left to the
     * implementation.
     */
    @Query("SELECT * FROM device WHERE major = :position AND minor = :offset")
    DeviceEntity findByPosition(int position, int offset);

    @Query("UPDATE device SET lastSeen = :value WHERE id = :key")
    void setLong(String key, long value);

    @Query("UPDATE device SET hardware = :value WHERE id = :key")
    void setVersion(String key, Version value);

    @Query("UPDATE device SET activated = :value WHERE id = :key")
    void setBoolean(String key, boolean value);

    @Query("UPDATE device SET firstSeen = :value WHERE id = :key")
    void putLong(String key, long value);

    @Query("UPDATE device SET firmware = :value WHERE id = :key")
    void putVersion(String key, Version value);

    @Query("UPDATE device SET `primary` = :value WHERE id = :key")
    void putBoolean(String key, boolean value);
}
