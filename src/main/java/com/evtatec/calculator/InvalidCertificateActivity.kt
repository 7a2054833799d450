/*
 * Screen shown in place of the calculator that offers a button opening the app's store page. The
 * click listener is attached in onStart and removed in onStop, so it only acts while the screen is
 * visible.
 */
package com.evtatec.calculator

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.evtatec.android.util.openPlayStore

class InvalidCertificateActivity : AppCompatActivity() {
    private lateinit var gotoStoreButton: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.invalid_certificate_activity)

        gotoStoreButton = findViewById(R.id.invalid_certificate_goto_store)
    }

    override fun onStart() {
        super.onStart()

        gotoStoreButton.setOnClickListener { openPlayStore(this) }
    }

    override fun onStop() {
        gotoStoreButton.setOnClickListener(null)

        super.onStop()
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            // Started without flags, so the context must be able to start activities;
            // BootstrapActivity passes itself.
            context.startActivity(Intent(context, InvalidCertificateActivity::class.java))
        }
    }
}
