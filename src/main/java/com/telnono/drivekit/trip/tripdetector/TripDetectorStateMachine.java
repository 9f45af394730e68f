/*
 * Builds the trip detector's transition table: the machine starts in IDLE with the TRIP log tag,
 * and the constructor registers each allowed triple of current state, event and next state. The
 * four states form a cycle. IDLE moves to POSSIBLE_START on start signals, and POSSIBLE_START is
 * either confirmed into TRIP or dropped back to IDLE. TRIP falls to POSSIBLE_STOP on stop signals
 * or straight to IDLE on failure and shutdown events, and POSSIBLE_STOP either returns to TRIP or
 * ends in IDLE. Dispatching events, and handling an event with no entry for the current state, are
 * left to StateMachine. The class is final, so the table cannot be extended by subclassing.
 */
package com.telnono.drivekit.trip.tripdetector;

import com.telnono.drivekit.logger.LogTag;
import com.telnono.drivekit.statemachine.StateMachine;
import com.telnono.drivekit.statemachine.StateTransition;
import com.telnono.drivekit.trip.model.TripEvent;
import com.telnono.drivekit.trip.model.TripState;

/**
 * State machine implementation for trip detection logic.
 *
 * <p>This class defines valid state transitions based on triggered events and
 * determines the current phase of the trip (idle, possible start, trip in progress,
 * possible stop).</p>
 *
 * <p>Uses the internal {@link StateMachine} framework to manage phase changes.</p>
 */
public final class TripDetectorStateMachine extends StateMachine<TripState, TripEvent> {

    /**
     * Constructs a new trip detection state machine, initializing
     * with state {@link TripState#IDLE} and associating a logging tag.
     */
    public TripDetectorStateMachine() {
        // Java requires the superclass call to come first. It fixes IDLE as the starting state
        // before any transition is registered.
        super(TripState.IDLE, LogTag.TRIP);

        // Nine events lead from IDLE to POSSIBLE_START; IDLE has no entry leading straight to
        // IDLE, and events such as SHUTDOWN or PARK have no entry while idle.
        addTransition(new StateTransition<TripState, TripEvent>(TripState.IDLE, TripEvent.ACCELERATION, TripState.POSSIBLE_START));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.IDLE, TripEvent.AUTOMOTIVE, TripState.POSSIBLE_START));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.IDLE, TripEvent.CAR_CONNECTED, TripState.POSSIBLE_START));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.IDLE, TripEvent.DEVICE_EVENT, TripState.POSSIBLE_START));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.IDLE, TripEvent.DRIVE, TripState.POSSIBLE_START));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.IDLE, TripEvent.HIGH_INSTANT_SPEED, TripState.POSSIBLE_START));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.IDLE, TripEvent.HIGH_INTERPOLATED_SPEED, TripState.POSSIBLE_START));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.IDLE, TripEvent.MANUAL, TripState.POSSIBLE_START));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.IDLE, TripEvent.RESUME, TripState.POSSIBLE_START));

        // RESUME is registered from IDLE three times, with the targets POSSIBLE_START,
        // POSSIBLE_STOP and TRIP. The shown code does not choose among them, so the outcome rests
        // on how StateMachine handles several entries for one state and event.
        addTransition(new StateTransition<TripState, TripEvent>(TripState.IDLE, TripEvent.RESUME, TripState.POSSIBLE_STOP));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.IDLE, TripEvent.RESUME, TripState.TRIP));



        // There are 22 events that abandon a possible start and return to IDLE.
        // DEVICE_DISCONNECTED is among them, while in TRIP the same event only leads to
        // POSSIBLE_STOP.
        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_START, TripEvent.AIRPLANE, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_START, TripEvent.BATTERY_LOW, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_START, TripEvent.CONFIGURATION_MODE_CHANGED, TripState.IDLE));

        // CONNECTION_REQUEST_DISCARDED here, and START_FAILURE below, have entries only from
        // POSSIBLE_START.
        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_START, TripEvent.CONNECTION_REQUEST_DISCARDED, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_START, TripEvent.CONSECUTIVE_DISCARDED_GPS, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_START, TripEvent.CONSECUTIVE_JUMPS, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_START, TripEvent.DEVICE_CALIBRATION, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_START, TripEvent.DEVICE_DISCONNECTED, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_START, TripEvent.DEVICE_FOTA, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_START, TripEvent.DEVICE_UNAVAILABLE, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_START, TripEvent.INACTIVITY, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_START, TripEvent.LOCATION_SERVICES_DISABLED, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_START, TripEvent.NETWORK_DEVICE_FORBIDDEN, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_START, TripEvent.NETWORK_FORBIDDEN, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_START, TripEvent.NO_PERMISSION, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_START, TripEvent.PARK, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_START, TripEvent.RESUME_OUT_OF_TIME, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_START, TripEvent.ROOT_PERMISSION, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_START, TripEvent.SHUTDOWN, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_START, TripEvent.SLOW_INTERPOLATED_SPEED, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_START, TripEvent.START_FAILURE, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_START, TripEvent.WATCHDOG, TripState.IDLE));



        // Four events confirm a trip. AUTOMOTIVE and MANUAL also lead out of IDLE, so two
        // AUTOMOTIVE events in a row go IDLE to POSSIBLE_START to TRIP. HIGH_INSTANT_SPEED and
        // HIGH_INTERPOLATED_SPEED only open a possible start; only HIGH_SPEED confirms one.
        // ACCELERATION has no entry from POSSIBLE_START.
        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_START, TripEvent.AUTOMOTIVE, TripState.TRIP));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_START, TripEvent.CONNECTION_REQUEST_ACCEPTED, TripState.TRIP));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_START, TripEvent.HIGH_SPEED, TripState.TRIP));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_START, TripEvent.MANUAL, TripState.TRIP));



        // Four events suspend a trip rather than end it. Each of them also leads from
        // POSSIBLE_STOP to IDLE, except CAR_DISCONNECTED, so a second PARK, WALKING or
        // DEVICE_DISCONNECTED completes the stop.
        addTransition(new StateTransition<TripState, TripEvent>(TripState.TRIP, TripEvent.CAR_DISCONNECTED, TripState.POSSIBLE_STOP));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.TRIP, TripEvent.DEVICE_DISCONNECTED, TripState.POSSIBLE_STOP));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.TRIP, TripEvent.PARK, TripState.POSSIBLE_STOP));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.TRIP, TripEvent.WALKING, TripState.POSSIBLE_STOP));



        // There are 20 events that end a trip directly, skipping POSSIBLE_STOP.
        // CONNECTION_REQUEST_DISCARDED and START_FAILURE are not among them.
        addTransition(new StateTransition<TripState, TripEvent>(TripState.TRIP, TripEvent.AIRPLANE, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.TRIP, TripEvent.BATTERY_LOW, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.TRIP, TripEvent.CONFIGURATION_MODE_CHANGED, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.TRIP, TripEvent.CONSECUTIVE_DISCARDED_GPS, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.TRIP, TripEvent.CONSECUTIVE_JUMPS, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.TRIP, TripEvent.DEVICE_CALIBRATION, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.TRIP, TripEvent.DEVICE_FOTA, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.TRIP, TripEvent.DEVICE_UNAVAILABLE, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.TRIP, TripEvent.INACTIVITY, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.TRIP, TripEvent.LOCATION_SERVICES_DISABLED, TripState.IDLE));

        // MANUAL walks the whole cycle: from IDLE, three MANUAL events go to POSSIBLE_START, then
        // TRIP, then IDLE.
        addTransition(new StateTransition<TripState, TripEvent>(TripState.TRIP, TripEvent.MANUAL, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.TRIP, TripEvent.NETWORK_DEVICE_FORBIDDEN, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.TRIP, TripEvent.NETWORK_FORBIDDEN, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.TRIP, TripEvent.NO_PERMISSION, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.TRIP, TripEvent.RESUME_OUT_OF_TIME, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.TRIP, TripEvent.ROOT_PERMISSION, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.TRIP, TripEvent.SHUTDOWN, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.TRIP, TripEvent.SLOW_INTERPOLATED_SPEED, TripState.IDLE));

        // SLOW_SPEED has entries only from TRIP and POSSIBLE_STOP; a possible start is dropped by
        // SLOW_INTERPOLATED_SPEED instead.
        addTransition(new StateTransition<TripState, TripEvent>(TripState.TRIP, TripEvent.SLOW_SPEED, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.TRIP, TripEvent.WATCHDOG, TripState.IDLE));



        // Six events resume a suspended trip, so PARK then ACCELERATION goes TRIP to POSSIBLE_STOP
        // and back to TRIP.
        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_STOP, TripEvent.ACCELERATION, TripState.TRIP));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_STOP, TripEvent.AUTOMOTIVE, TripState.TRIP));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_STOP, TripEvent.CAR_CONNECTED, TripState.TRIP));

        // DEVICE_CONNECTED has an entry only here; IDLE opens a possible start on DEVICE_EVENT
        // instead.
        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_STOP, TripEvent.DEVICE_CONNECTED, TripState.TRIP));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_STOP, TripEvent.DRIVE, TripState.TRIP));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_STOP, TripEvent.HIGH_SPEED, TripState.TRIP));



        // There are 23 events that end a suspended trip in IDLE, including every failure event
        // that also ends TRIP directly.
        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_STOP, TripEvent.AIRPLANE, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_STOP, TripEvent.BATTERY_LOW, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_STOP, TripEvent.CONFIGURATION_MODE_CHANGED, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_STOP, TripEvent.CONSECUTIVE_DISCARDED_GPS, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_STOP, TripEvent.CONSECUTIVE_JUMPS, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_STOP, TripEvent.DEVICE_CALIBRATION, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_STOP, TripEvent.DEVICE_DISCONNECTED, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_STOP, TripEvent.DEVICE_FOTA, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_STOP, TripEvent.DEVICE_UNAVAILABLE, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_STOP, TripEvent.INACTIVITY, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_STOP, TripEvent.LOCATION_SERVICES_DISABLED, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_STOP, TripEvent.ROOT_PERMISSION, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_STOP, TripEvent.MANUAL, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_STOP, TripEvent.NETWORK_DEVICE_FORBIDDEN, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_STOP, TripEvent.NETWORK_FORBIDDEN, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_STOP, TripEvent.NO_PERMISSION, TripState.IDLE));

        // A PARK that arrives while already in POSSIBLE_STOP completes the stop, so TRIP, PARK,
        // PARK ends in IDLE.
        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_STOP, TripEvent.PARK, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_STOP, TripEvent.RESUME_OUT_OF_TIME, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_STOP, TripEvent.SHUTDOWN, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_STOP, TripEvent.SLOW_INTERPOLATED_SPEED, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_STOP, TripEvent.SLOW_SPEED, TripState.IDLE));

        // WALKING follows the same two-step pattern as PARK: the first moves TRIP to
        // POSSIBLE_STOP, and this one ends in IDLE.
        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_STOP, TripEvent.WALKING, TripState.IDLE));

        addTransition(new StateTransition<TripState, TripEvent>(TripState.POSSIBLE_STOP, TripEvent.WATCHDOG, TripState.IDLE));

    }

}
