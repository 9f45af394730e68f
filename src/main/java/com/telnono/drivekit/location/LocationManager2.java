package com.telnono.drivekit.location;

import androidx.appcompat.app.AppCompatActivity;
import com.telnono.drivekit.location.model.Location;
import com.telnono.drivekit.location.model.LocationDiscardReason;
import com.telnono.drivekit.location.model.LocationFrequency;
import com.telnono.octokit.observers.ListenedBy;
import java.util.List;
import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Source of filtered GPS locations. Declared with Java getters so that Kotlin callers may read
 * them as properties (state, frequency, lastLocation...) while implementations override the
 * getters.
 */
public interface LocationManager2 extends ListenedBy<LocationManagerListener> {

    /**
     * Reports the device's location services switch; permission is checked separately.
     */
    boolean isLocationServiceEnabled();

    boolean hasPermission();

    LocationManagerState getState();

    /**
     * Declared as a setter so Kotlin code can assign state as a property.
     */
    void setState(LocationManagerState state);

    LocationFrequency getFrequency();

    void setFrequency(LocationFrequency frequency);

    /** Latest discarded location, or null. */
    Location getCurrentLocation();

    /** Latest accepted location, or null. */
    Location getLastLocation();

    /**
     * Accepted and discarded locations are kept in separate lists.
     */
    List<Location> getLastValidLocations();

    List<Location> getLastDiscardedLocations();

    /** Switches the update frequency; only acts while running. */
    void applyFrequency(LocationFrequency frequency);

    /** Discards in a row since the last accepted location, for one reason or (null) for all. */
    int numberOfConsecutiveDiscardedLocations(LocationDiscardReason ofReason);

    /**
     * A Java default method, so callers can leave out the reason; null counts every reason.
     */
    default int numberOfConsecutiveDiscardedLocations() {
        return numberOfConsecutiveDiscardedLocations(null);
    }

    /**
     * Takes Kotlin's Function1 and Result, so Kotlin callers can pass a lambda.
     */
    void requestPermission(AppCompatActivity activity, Function1<? super Result<Unit>, Unit> callback);

    void start();

    void stop();
}
