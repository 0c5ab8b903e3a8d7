// The Park and Entry pass jobs of WorkspacesTest (src/test) that don't pass yet: they go back
// into that class, whose helpers they use, once they do. Creating a pass types into the
// AlertDialog's text fields, and under the class's @Config window size Compose never idles there
// (Robolectric issue 8460); the scanner test's read never arrives.

    @Test
    fun standaloneKeepsTheScannerAndThePassRowsLocked() {
        val invoice = issuedInvoice()
        standalone(DeviceWorkspace.Park)
        createPass("Ustvari parkirno QR prepustnico", invoice, "LJ 11-AA")
        click("Zapri")
        click("Preveri orodja")
        click("LJ11AA")
        rule.waitForIdle()
        listOf("Zapri kamero", "Evidentiraj vstop").forEach { rule.onNodeWithText(it).assertDoesNotExist() }
    }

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
        rule.onNode(hasText("1") and hasAnySibling(hasText("Doplacilo"))).assertExists()
        click("Potrjuj oddaljeno placilo")
        waitFor("Ponovni vstop ni dovoljen.")
        val pass = vm.state.accessPasses.single()
        assertEquals(listOf(AccessPassState.Closed, 250L), listOf(pass.state, pass.paidExtraCents))
    }

    @Test
    fun showsAndSharesThePassQr() {
        val invoice = issuedInvoice()
        standalone(DeviceWorkspace.Entry)
        createPass("Ustvari QR za obstojeco vstopnico", invoice)
        rule.onNodeWithContentDescription("QR prepustnica").assertIsDisplayed()
        click("Poslji / shrani")
        val chooser = shadowOf(rule.activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        val pass = vm.state.accessPasses.single()
        assertEquals(true, send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(pass.qrValue))
    }

    @Test
    fun anIncomingLinkOpensTheEventPassForEntryBreakAndExit() {
        val invoice = issuedInvoice()
        standalone(DeviceWorkspace.Entry)
        createPass("Ustvari QR za obstojeco vstopnico", invoice)
        click("Zapri")
        val pass = vm.state.accessPasses.single()
        lateinit var start: Intent
        rule.activityRule.scenario.onActivity { start = it.intent }
        fun open(link: String) = rule.activityRule.scenario.onActivity {
            ReflectionHelpers.callInstanceMethod<Unit>(
                it, "onNewIntent",
                ReflectionHelpers.ClassParameter.from(Intent::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))),
            )
        }
        open("dir://pass/" + "x".repeat(32))
        waitFor("QR koda oziroma registrska oznaka ni veljavna na tej napravi.")
        open(pass.qrValue)
        click("Evidentiraj vstop")
        click("Zacasni izhod")
        waitFor("Zabelezi ponovni vstop")
        rule.onNode(hasText("1") and hasAnySibling(hasText("Zacasni izhod"))).assertExists()
        click("Zabelezi ponovni vstop")
        waitFor("Ponovnih vstopov: 1")
        click("Poslovni izhod")
        waitFor("Ponovni vstop ni dovoljen.")
        assertNull(vm.state.pendingAccessCode)
        // ActivityScenario follows only an activity whose intent is the one it started it with.
        rule.activityRule.scenario.onActivity { it.intent = start }
    }
