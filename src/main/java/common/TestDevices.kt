package common

/**
 * Hashed ids of the devices that are served test ads. The ad library logs a device's id on its
 * first ad request; add it here to test on that device.
 */
val testDeviceIds: List<String> = listOf()
