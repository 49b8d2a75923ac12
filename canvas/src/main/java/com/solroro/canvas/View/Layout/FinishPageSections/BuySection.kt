/*
 * Shows a final-screen panel offering a refill box for a product, opening a web checkout when its
 * button is tapped. The init block inflates the layout, sets the localized texts and wires the
 * click listener. setProductSku must run afterwards: it stores the SKU, builds the checkout link
 * from config and fills the price line, and its result tells the caller whether a price is
 * configured. On a tap, the listener reads that stored SKU and link, logs an analytics event and
 * then starts WebActivity.
 */
package com.solroro.canvas.View.Layout.FinishPageSections

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.solroro.canvas.R
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Extensions.isolateCurrencySymbol
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.View.Activity.WebActivity

import java.util.Currency

class BuySection(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : FrameLayout(context, attrs, defStyleAttr) {
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}

    private lateinit var btnBuy: View
    private lateinit var btnBuyText: TextView
    private lateinit var moreCardsText: TextView
    private lateinit var getRefillText: TextView
    private lateinit var refillPriceText: TextView

    /**
     * Both stay empty until setProductSku runs, so a tap before that logs an empty SKU and passes
     * an empty url extra.
     */
    private var productSku : String = ""
    private var buyLink : String = ""

    init {
        inflate(context, R.layout.view_buy_section, this)

        btnBuy = findViewById(R.id.btn_buy)
        btnBuyText = findViewById(R.id.btn_buy_text)
        moreCardsText = findViewById(R.id.more_cards_text)
        getRefillText = findViewById(R.id.text_get_refill)
        refillPriceText = findViewById(R.id.text_price)

        getRefillText.text = "FinalBuyRefill".localized()
        getRefillText.setTextColor(Color.parseColor("#394156"))

        //texts
        moreCardsText.text = "FinalBuyTitle".localized()
        btnBuyText.text = "FinalBuyButton".localized()

        //contents
        btnBuy.setOnClickListener {
            val params = HashMap<AnalyticsTypes.Parameter, Any?>()
            params[AnalyticsTypes.Parameter.screen] = "final-screen"
            params[AnalyticsTypes.Parameter.sku] = productSku
            AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.buyABoxTap, params)

            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra("url", buyLink)
            context?.startActivity(intent)
        }
    }


    //Functions
    fun setProductSku(value : String) : Boolean {
        //product가 있으면 보여준다. 없으면 안보여 줌
        productSku = value
        // Fills the config template's {sku} and {content} placeholders: with SKU "A1",
        // "checkout?sku={sku}&from={content}" becomes "checkout?sku=A1&from=final-screen". A
        // missing template gives an empty link.
        buyLink = (AppConfig.getStringByPath("store/inAppCheckoutURL")?.replace("{sku}", productSku)?.replace("{content}", "final-screen") ?: "")

        var currencySymbol: String = ""
        // Currency.getInstance throws on an empty or unknown ISO code, so the empty catch just
        // leaves the symbol blank.
        try {
            val currency = Currency.getInstance(AppConfig.getStringByPath("store/catalog/$productSku/currency") ?: "")
            currencySymbol = currency.symbol.isolateCurrencySymbol()
        } catch (e: Exception) { }

        val productPrice = AppConfig.getStringByPath("store/catalog/$productSku/price")
        val show: Boolean = productPrice?.isNotEmpty() ?: false

        // With symbol "$" and price "19.99" the format argument is "$19.99". A null price makes
        // the concatenation yield "null", and show is false in that case.
        refillPriceText.text = "FinalBuyRefillPrice".localized(currencySymbol + productPrice)

        return show
    }
}
