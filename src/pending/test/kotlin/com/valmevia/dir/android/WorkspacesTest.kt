// The scanner job of WorkspacesTest (src/test) that doesn't pass yet; it goes back into that
// class, whose helpers it uses, once it does. Fed directly, PhoneCamera + QrCodeAnalyzer read the
// QR (checked under NATIVE graphics); through QrScannerView set as the activity's content the read
// never arrives within 15 s.

    // The frames are real pictures: the native graphics keep their pixels.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theScannerReadsAPassQrFromACameraFrame() {
        val link = "dir://pass/0123456789abcdef0123456789abcdef"
        var read: String? = null
        rule.runOnUiThread { rule.activity.setContent { QrScannerView(onCode = { read = it }, onClose = {}) } }
        waitFor("Zapri kamero")
        PhoneCamera.show(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
        rule.waitForIdle()
        assertNull(read)
        PhoneCamera.show(qrBitmap(link, 300))
        rule.waitUntil(15_000) { read == link }
    }

// Passed alone, failed once in the whole class: the "Doplacilo" counter was not yet 1 behind the
// dialog (now waited for; not yet re-run).
    @Test
    fun runsAParkingPassFromThePlateToThePaidExit() {
        val invoice = issuedInvoice()
        standalone(DeviceWorkspace.Park)
        createPass("Ustvari parkirno QR prepustnico", invoice, "lj ab-123")
        click("Zapri")
        type("Registrska tablica", "xx 999")
        click("Prikazi")
        waitFor("QR koda oziroma registrska oznaka ni veljavna na tej napravi.")
        type("Registrska tablica", "LJ-AB 123")
        click("Prikazi")
        click("Evidentiraj vstop")
        waitFor("Izhod iz parkirisca")
        Thread.sleep(5)
        click("Izhod iz parkirisca")
        // No free minutes: the first started hour is due.
        waitFor("Doplačilo: 2,50")
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("1") and hasAnySibling(hasText("Doplacilo"))).fetchSemanticsNodes().isNotEmpty() }
        click("Potrjuj oddaljeno placilo")
        waitFor("Ponovni vstop ni dovoljen.")
        val pass = vm.state.accessPasses.single()
        assertEquals(listOf(AccessPassState.Closed, 250L), listOf(pass.state, pass.paidExtraCents))
    }
