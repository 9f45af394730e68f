/*
 * Maps each AutoStartBrand to the adapters that handle that brand's auto-start and power-saving
 * settings. Both functions are exhaustive when expressions with no else branch, so a brand added
 * to the enum must be given a case in each one before it compiles. Each call builds a new adapter
 * instance. A null result means the brand has no adapter of that kind, and the two functions give
 * null for different brands, so callers must check each result separately.
 */
package com.telnono.drivekit.extensions

import com.telnono.drivekit.devicestate.AutoStartStrategy
import com.telnono.drivekit.devicestate.PackageStateBase
import com.telnono.drivekit.devicestate.implementation.autostartadapter.AsusAutoStartAdapter
import com.telnono.drivekit.devicestate.implementation.autostartadapter.HonorAutoStartAdapter
import com.telnono.drivekit.devicestate.implementation.autostartadapter.HuaweiAutoStartAdapter
import com.telnono.drivekit.devicestate.implementation.autostartadapter.LetvAutoStartAdapter
import com.telnono.drivekit.devicestate.implementation.autostartadapter.NokiaAutoStartAdapter
import com.telnono.drivekit.devicestate.implementation.autostartadapter.OppoAutoStartAdapter
import com.telnono.drivekit.devicestate.implementation.autostartadapter.SamsungAutoStartAdapter
import com.telnono.drivekit.devicestate.implementation.autostartadapter.VivoAutoStartAdapter
import com.telnono.drivekit.devicestate.implementation.autostartadapter.XiaomiAutoStartAdapter
import com.telnono.drivekit.devicestate.implementation.powersavingadapter.HuaweiPowerSavingAdapter
import com.telnono.drivekit.devicestate.implementation.powersavingadapter.IgnoreBatteryOptimization
import com.telnono.drivekit.devicestate.implementation.powersavingadapter.MeizuPowerSavingAdapter
import com.telnono.drivekit.devicestate.implementation.powersavingadapter.OppoPowerSavingAdapter
import com.telnono.drivekit.devicestate.implementation.powersavingadapter.SamsungPowerSavingAdapter
import com.telnono.drivekit.devicestate.implementation.powersavingadapter.XiaomiPowerSavingAdapter
import com.telnono.drivekit.devicestate.implementation.powersavingadapter.ZtePowerSavingAdapter
import com.telnono.drivekit.devicestate.model.AutoStartBrand

/**
 * Gives null for GENERIC, MEIZU and ZTE, so these brands get no auto-start handling.
 */
internal fun AutoStartBrand.autostartAdapter(): AutoStartStrategy? {
    return when (this) {
        AutoStartBrand.GENERIC, AutoStartBrand.MEIZU, AutoStartBrand.ZTE -> null
        AutoStartBrand.ASUS -> AsusAutoStartAdapter()
        AutoStartBrand.HONOR -> HonorAutoStartAdapter()
        AutoStartBrand.HUAWEI -> HuaweiAutoStartAdapter()
        AutoStartBrand.LETV -> LetvAutoStartAdapter()
        AutoStartBrand.NOKIA -> NokiaAutoStartAdapter()
        AutoStartBrand.OPPO -> OppoAutoStartAdapter()
        // POCO and REDMI share the Xiaomi adapter, and the power-saving mapping below groups them
        // the same way.
        AutoStartBrand.POCO, AutoStartBrand.REDMI, AutoStartBrand.XIAOMI -> XiaomiAutoStartAdapter()
        AutoStartBrand.SAMSUNG -> SamsungAutoStartAdapter()
        AutoStartBrand.VIVO -> VivoAutoStartAdapter()
    }
}

/**
 * MEIZU and ZTE have a power-saving adapter but no auto-start one, while ASUS, HONOR, LETV, NOKIA
 * and VIVO have only the auto-start one.
 */
internal fun AutoStartBrand.powerSavingAdapter(): PackageStateBase? {
    return when (this) {
        // GENERIC falls back to IgnoreBatteryOptimization instead of null. Only the five brands on
        // the next line get no power-saving adapter.
        AutoStartBrand.GENERIC -> IgnoreBatteryOptimization()
        AutoStartBrand.ASUS, AutoStartBrand.HONOR, AutoStartBrand.LETV, AutoStartBrand.NOKIA, AutoStartBrand.VIVO -> null
        AutoStartBrand.HUAWEI -> HuaweiPowerSavingAdapter()
        AutoStartBrand.MEIZU -> MeizuPowerSavingAdapter()
        AutoStartBrand.OPPO -> OppoPowerSavingAdapter()
        AutoStartBrand.POCO, AutoStartBrand.REDMI, AutoStartBrand.XIAOMI -> XiaomiPowerSavingAdapter()
        AutoStartBrand.SAMSUNG -> SamsungPowerSavingAdapter()
        AutoStartBrand.ZTE -> ZtePowerSavingAdapter()
    }
}
