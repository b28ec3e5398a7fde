/*
 * Stand-in for the billing SDK's paywall screen, which is not rebuilt here: a plain screen whose
 * content is a layout with children, and no purchase behind it.
 */
package com.revenuecat.purchases.ui.revenuecatui.activity

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

class PaywallActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      addView(TextView(context).apply { text = "Paywall" })
      addView(TextView(context).apply { text = "Not available in this build" })
    })
  }
}
