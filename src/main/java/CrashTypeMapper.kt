/*
 * Converts crash types between the event-detector model and the storage entity, constant for
 * constant, so converting one way and back returns the starting value.
 */
import com.telnono.drivekit.eventdetector.model.CrashType
import com.telnono.drivekit.storage.entities.CrashEntityType

//mapping Value for CrashType
fun CrashType.toLocalCrashType(): CrashEntityType {
    // This when has no else and covers every constant, so a constant added to either enum stops
    // compilation here until it is mapped.
    return when (this) {
        CrashType.NORMAL -> CrashEntityType.NORMAL
        CrashType.MINI -> CrashEntityType.MINI
    }
}

//mapping CrashType for value
fun CrashEntityType.toCrashType(): CrashType {
    return when (this) {
        CrashEntityType.NORMAL -> CrashType.NORMAL
        CrashEntityType.MINI -> CrashType.MINI
    }
}
