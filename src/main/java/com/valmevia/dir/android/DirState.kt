/*
 * Holds the app's whole state in one immutable value: loading flags, market and mode, the session,
 * business lists such as invoices, partners and catalogue, device and output settings, and
 * per-module errors. As a data class, it is changed with copy() naming only the altered fields.
 * Equality compares every field, so two states differ whenever any one value differs.
 */
package com.valmevia.dir.android

/**
 * Defaults describe the starting point before anything is read: loading is true, there is no
 * session or mode, every list and map is empty, and the workspace is Invoicing. settingsLoaded
 * starts false and portalReadbackGeneration starts at 0. Since equality covers all fields, raising
 * portalReadbackGeneration from 0 to 1 makes a copy unequal to the old state even when every other
 * value stays the same.
 */
data class DirState(
    val loading: Boolean = true,
    val market: DirMarket = DirBrand.defaultMarket,
    val mode: OperatingMode? = null,
    val session: Session? = null,
    val loginRequired: Boolean = false,
    val invoices: List<Invoice> = emptyList(),
    val premiseDevices: List<PremiseDevice> = emptyList(),
    val preferredPremiseDevice: PremiseDevice? = null,
    val partners: List<Partner> = emptyList(),
    val catalogue: List<CatalogueItem> = emptyList(),
    val stats: DashboardStats = DashboardStats(),
    val furs: FursStatus = FursStatus(),
    val vatRegistered: Boolean = false,
    val selectedInvoice: Invoice? = null,
    /** A Več page that a view-model action asked the shell to open (openBank), until it is shown. */
    val openPage: MorePage? = null,
    val message: String? = null,
    val error: String? = null,
    val cashRegisterDevice: String = "",
    val cashRegisterReady: Boolean = false,
    val invoiceSettings: InvoiceSettings = InvoiceSettings(),
    val standaloneInvoiceSettings: InvoiceSettings = InvoiceSettings(),
    val localDataSummary: LocalDataSummary = LocalDataSummary(),
    val outputSettings: OutputSettings = OutputSettings(),
    val bank: BankOverview? = null,
    val stock: StockOverview? = null,
    val productionOrders: List<ProductionOrder> = emptyList(),
    val team: List<TeamMember> = emptyList(),
    val billing: BillingSummary? = null,
    val exportFormats: List<ExportFormat> = emptyList(),
    /** Whether screenshots may be included with support reports. */
    val supportScreenshotsEnabled: Boolean = false,
    val supportScreenshotSending: Boolean = false,
    /** Whether the screen is kept awake. */
    val keepScreenAwake: Boolean = false,
    /** Whether drawing over other apps is enabled. */
    val overlayEnabled: Boolean = false,
    /** Whether a migration is currently running. */
    val migrationRunning: Boolean = false,
    val accessPasses: List<AccessPass> = emptyList(),
    /** An access code waiting to be processed. */
    val pendingAccessCode: String? = null,
    /** The active device workspace. */
    val workspace: DeviceWorkspace = DeviceWorkspace.Invoicing,
    /** Per-install id. */
    val installationId: String = "",
    /** Invoicing defaults. */
    val invoiceDefaults: InvoiceDefaults = InvoiceDefaults(),
    /** Per-module last error: module key -> message. */
    val moduleErrors: Map<String, String> = emptyMap(),
    /** Pending manual receipt. */
    val pendingReceipt: ManualReceipt? = null,
    /** Whether settings have been loaded at least once. */
    val settingsLoaded: Boolean = false,
    /** Generation counter for re-reading the portal-owned values. */
    val portalReadbackGeneration: Long = 0L,
    /** This register's own profile: certificate ready, registered, awaiting a draft's confirmation. */
    val hasCertificate: Boolean = false,
    val registered: Boolean = false,
    val awaitingConfirm: Boolean = false,
)
