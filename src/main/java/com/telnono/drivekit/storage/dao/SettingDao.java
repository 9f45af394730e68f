package com.telnono.drivekit.storage.dao;

import androidx.lifecycle.LiveData;

import com.telnono.drivekit.storage.RawQueryableDao;
import com.telnono.drivekit.storage.entities.DeviceEntity;
import com.telnono.drivekit.storage.entities.DeviceEntityType;
import com.telnono.octokit.common.Version;

import java.util.List;

/**
 * Settings store keyed by string, holding each setting as a DeviceEntity; the raw-query methods
 * come from RawQueryableDao, so callers can run queries beyond these methods.
 */
public interface SettingDao extends RawQueryableDao<DeviceEntity> {

    void save(DeviceEntity setting);

    void removeByKey(String key);

    DeviceEntity getByKey(String key);

    List<DeviceEntity> getAll();

    void deleteAll();

    int count();

    DeviceEntity getByName(String name);

    void updateBoolean(String name, boolean value);

    List<DeviceEntity> findByFilter(DeviceEntityType type);

    /**
     * The result is LiveData, so observers are notified again whenever the stored entity under
     * this key changes.
     */
    LiveData<DeviceEntity> observeByKey(String key);

    /**
     * Both position and offset are passed through as given; any bounds checking is left to the
     * implementation.
     */
    DeviceEntity findByPosition(int position, int offset);

    void setLong(String key, long value);

    void setVersion(String key, Version value);

    void setBoolean(String key, boolean value);

    void putLong(String key, long value);

    void putVersion(String key, Version value);

    void putBoolean(String key, boolean value);
}
