/*
 * Lists the supported currencies and turns an amount into display text, using a per-currency
 * format pattern that the static block fills in.
 */
package com.elbevo.android.app.home;

import android.content.res.Resources;

import com.elbevo.android.R;

import java.util.HashMap;
import java.util.Map;

public enum MojobCurrency {
	USD, EUR, RMB, NOK, DKK, SGD, SEK, INR, PHP, THB, IDR, AUD, MYR, GBP;
	/**
	 * Holds a pattern for every constant above, and each pattern puts a symbol before an amount
	 * with two decimals.
	 */
	static Map<MojobCurrency, String> currencyFormat = new HashMap<MojobCurrency, String>();

	static {
		currencyFormat.put(USD, "$ %.2f");
		currencyFormat.put(EUR, "€ %.2f");
		currencyFormat.put(NOK, "kr %.2f");
		currencyFormat.put(RMB, "￥ %.2f");
		currencyFormat.put(DKK, "kr %.2f");
		currencyFormat.put(SGD, "$ %.2f");
		currencyFormat.put(SEK, "kr %.2f");
		currencyFormat.put(INR, "₹ %.2f");
		currencyFormat.put(PHP, "₱ %.2f");
		currencyFormat.put(THB, "฿ %.2f");
		currencyFormat.put(IDR, "Rp %.2f");
		currencyFormat.put(AUD, "$ %.2f");
		currencyFormat.put(MYR, "RM %.2f");
		currencyFormat.put(GBP, "£ %.2f");
	}

	/**
	 * This is used to display currency with formatted decimal; amounts below
	 * 0.01 are shown as negotiable
	 */
	public final static String getDisplayCurrency(Resources res, MojobCurrency currency, double amount) {

		// USD with 12.5 gives "$ 12.50", and any amount below 0.01, negatives included, gives the
		// negotiable string. Otherwise the currency must be non-null, because a null pattern makes
		// String.format throw.
		return amount < 0.01 ? res.getString(R.string.negotiable) : String.format(currencyFormat.get(currency), amount);
	}
}
