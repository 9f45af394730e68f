package com.telnono.drivekit.devicestate.model

import java.util.Locale

/**
 * Device makers whose settings screens are known; GENERIC for any other.
 */
enum class AutoStartBrand {
    GENERIC,
    ASUS,
    HONOR,
    HUAWEI,
    LETV,
    MEIZU,
    NOKIA,
    OPPO,
    POCO,
    REDMI,
    SAMSUNG,
    VIVO,
    XIAOMI,
    ZTE;

    companion object {
        /**
         * The first name (in the given order, e.g. brand, then manufacturer, then fingerprint)
         * holding a maker's name as a whole word decides; GENERIC when none does.
         */
        fun fromBrandNames(names: List<String>): AutoStartBrand {
            for (name in names) {
                // Splitting on non-alphanumerics makes "samsung" match "Samsung-SM" but not
                // "samsungx"; Locale.ROOT keeps the lowercasing independent of the locale.
                val words = name.lowercase(Locale.ROOT).split(Regex("[^a-z0-9]+"))
                // Within one name, enum order breaks ties.
                entries.firstOrNull { it != GENERIC && it.name.lowercase(Locale.ROOT) in words }
                    ?.let { return it }
            }
            return GENERIC
        }
    }
}
