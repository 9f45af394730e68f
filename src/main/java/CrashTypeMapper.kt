import com.telnono.drivekit.eventdetector.model.CrashType

//mapping Value for CrashType
fun CrashType.toLocalCrashType(): AccelerometerCalibrationInteractor {
    // The when is exhaustive with no else, so a new CrashType constant stops this from compiling
    // until it is mapped.
    return when (this) {
        CrashType.NORMAL -> AccelerometerCalibrationInteractor.NORMAL
        CrashType.MINI -> AccelerometerCalibrationInteractor.MINI
    }
}

//mapping CrashType for value
fun AccelerometerCalibrationInteractor.toCrashType(): CrashType {
    // Inverse of toLocalCrashType; the two must stay symmetric so a round trip returns the same
    // value.
    return when (this) {
        AccelerometerCalibrationInteractor.NORMAL -> CrashType.NORMAL
        AccelerometerCalibrationInteractor.MINI -> CrashType.MINI
    }
}
