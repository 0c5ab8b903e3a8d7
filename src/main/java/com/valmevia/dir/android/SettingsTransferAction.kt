package com.valmevia.dir.android

/** Direction of a settings or master data transfer. */
internal enum class SettingsTransferAction {
    /**
     * Direction only; the shown code defines no handling for each value.
     */
    PortalToPhone,
    PhoneToPortal,
    MasterDataToPortal,
}
