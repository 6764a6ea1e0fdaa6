/*
 * Holds, for each supported UI language code, an ordered array of currency choices, each entry
 * pairing a MojobCurrency with the string resource that labels it. The static block registers
 * every array in langCurrenciesMapping under its code. getCurrencies picks the array for a code
 * and falls back to the "es" array. getCurency maps a MojobCurrency back to its entry in that same
 * "es" array. All eleven arrays hold the same fourteen currency/label pairs and differ only in
 * order, each leading with a different currency, for example NOK for "nb" and SEK for "sv".
 */
package com.elbevo.android.app.post;

import com.elbevo.android.R;
import com.elbevo.android.app.home.MojobCurrency;

import java.util.HashMap;
import java.util.Map;

public class MojobPublishCurrency {
	/**
	 * Written only by the static block below, during class initialization. Keys must match
	 * exactly, so a lookup with "zh-CN" or "ZH" finds nothing and getCurrencies falls back to the
	 * "es" array.
	 */
	static Map<String, MojobPublishCurrency[]> langCurrenciesMapping = new HashMap<String, MojobPublishCurrency[]>(); 
	
	/**
	 * Index 0 is each array's first choice. getCurrencies hands out this array object itself, so a
	 * caller that writes into it changes the list for every later lookup of "zh".
	 */
	public static final MojobPublishCurrency[] currencies_zh = new MojobPublishCurrency[] {
		new MojobPublishCurrency(MojobCurrency.RMB, R.string.currency_rmb),
		new MojobPublishCurrency(MojobCurrency.USD, R.string.currency_usd),
		new MojobPublishCurrency(MojobCurrency.EUR, R.string.currency_euro),
		new MojobPublishCurrency(MojobCurrency.NOK, R.string.currency_nok),
		
		new MojobPublishCurrency(MojobCurrency.DKK, R.string.currency_dkk),
		new MojobPublishCurrency(MojobCurrency.SGD, R.string.currency_sgd),
		new MojobPublishCurrency(MojobCurrency.SEK, R.string.currency_sek),
		new MojobPublishCurrency(MojobCurrency.INR, R.string.currency_inr),
		
		new MojobPublishCurrency(MojobCurrency.PHP, R.string.currency_php),
		new MojobPublishCurrency(MojobCurrency.THB, R.string.currency_thb),
		new MojobPublishCurrency(MojobCurrency.IDR, R.string.currency_idr),
		new MojobPublishCurrency(MojobCurrency.AUD, R.string.currency_aud),
		
		new MojobPublishCurrency(MojobCurrency.MYR, R.string.currency_myr),
		
		new MojobPublishCurrency(MojobCurrency.GBP, R.string.currency_gbp)
	};
	
	/**
	 * The same pairs as "zh", but with USD moved to the front and RMB in fourth place. The "tl",
	 * "th", "id" and "ms" arrays are built from this order with one currency lifted to the front.
	 */
	public static final MojobPublishCurrency[] currencies_en = new MojobPublishCurrency[] {
		new MojobPublishCurrency(MojobCurrency.USD, R.string.currency_usd),
		new MojobPublishCurrency(MojobCurrency.EUR, R.string.currency_euro),
		new MojobPublishCurrency(MojobCurrency.NOK, R.string.currency_nok),
		new MojobPublishCurrency(MojobCurrency.RMB, R.string.currency_rmb),
		
		new MojobPublishCurrency(MojobCurrency.DKK, R.string.currency_dkk),
		new MojobPublishCurrency(MojobCurrency.SGD, R.string.currency_sgd),
		new MojobPublishCurrency(MojobCurrency.SEK, R.string.currency_sek),
		new MojobPublishCurrency(MojobCurrency.INR, R.string.currency_inr),
		
		new MojobPublishCurrency(MojobCurrency.PHP, R.string.currency_php),
		new MojobPublishCurrency(MojobCurrency.THB, R.string.currency_thb),
		new MojobPublishCurrency(MojobCurrency.IDR, R.string.currency_idr),
		new MojobPublishCurrency(MojobCurrency.AUD, R.string.currency_aud),
		
		new MojobPublishCurrency(MojobCurrency.MYR, R.string.currency_myr),
		
		new MojobPublishCurrency(MojobCurrency.GBP, R.string.currency_gbp)
	};
	
	/**
	 * Also serves as the fallback: getCurrencies returns it for unregistered codes, and getCurency
	 * searches only this array. If a currency were dropped here, getCurency would answer with
	 * index 0 (EUR) for that currency.
	 */
	public static final MojobPublishCurrency[] currencies_es = new MojobPublishCurrency[] {
		new MojobPublishCurrency(MojobCurrency.EUR, R.string.currency_euro),
		new MojobPublishCurrency(MojobCurrency.NOK, R.string.currency_nok),
		new MojobPublishCurrency(MojobCurrency.USD, R.string.currency_usd),
		new MojobPublishCurrency(MojobCurrency.RMB, R.string.currency_rmb),
		
		new MojobPublishCurrency(MojobCurrency.DKK, R.string.currency_dkk),
		new MojobPublishCurrency(MojobCurrency.SGD, R.string.currency_sgd),
		new MojobPublishCurrency(MojobCurrency.SEK, R.string.currency_sek),
		new MojobPublishCurrency(MojobCurrency.INR, R.string.currency_inr),
		
		new MojobPublishCurrency(MojobCurrency.PHP, R.string.currency_php),
		new MojobPublishCurrency(MojobCurrency.THB, R.string.currency_thb),
		new MojobPublishCurrency(MojobCurrency.IDR, R.string.currency_idr),
		new MojobPublishCurrency(MojobCurrency.AUD, R.string.currency_aud),
		
		new MojobPublishCurrency(MojobCurrency.MYR, R.string.currency_myr),
		
		new MojobPublishCurrency(MojobCurrency.GBP, R.string.currency_gbp)	
	};
	
	/**
	 * Starts with NOK, then EUR, USD and RMB, and continues in the shared order from DKK onward.
	 */
	public static final MojobPublishCurrency[] currencies_nb = new MojobPublishCurrency[] {
		new MojobPublishCurrency(MojobCurrency.NOK, R.string.currency_nok),
		new MojobPublishCurrency(MojobCurrency.EUR, R.string.currency_euro),
		new MojobPublishCurrency(MojobCurrency.USD, R.string.currency_usd),
		new MojobPublishCurrency(MojobCurrency.RMB, R.string.currency_rmb),
		
		new MojobPublishCurrency(MojobCurrency.DKK, R.string.currency_dkk),
		new MojobPublishCurrency(MojobCurrency.SGD, R.string.currency_sgd),
		new MojobPublishCurrency(MojobCurrency.SEK, R.string.currency_sek),
		new MojobPublishCurrency(MojobCurrency.INR, R.string.currency_inr),
		
		new MojobPublishCurrency(MojobCurrency.PHP, R.string.currency_php),
		new MojobPublishCurrency(MojobCurrency.THB, R.string.currency_thb),
		new MojobPublishCurrency(MojobCurrency.IDR, R.string.currency_idr),
		new MojobPublishCurrency(MojobCurrency.AUD, R.string.currency_aud),
		
		new MojobPublishCurrency(MojobCurrency.MYR, R.string.currency_myr),
		
		new MojobPublishCurrency(MojobCurrency.GBP, R.string.currency_gbp)	
	};
	
	/**
	 * DKK is lifted to the front, ahead of NOK, EUR, USD and RMB, and SGD follows.
	 */
	public static final MojobPublishCurrency[] currencies_da = new MojobPublishCurrency[] {
		new MojobPublishCurrency(MojobCurrency.DKK, R.string.currency_dkk),
		new MojobPublishCurrency(MojobCurrency.NOK, R.string.currency_nok),
		new MojobPublishCurrency(MojobCurrency.EUR, R.string.currency_euro),
		new MojobPublishCurrency(MojobCurrency.USD, R.string.currency_usd),
		new MojobPublishCurrency(MojobCurrency.RMB, R.string.currency_rmb),
		
		new MojobPublishCurrency(MojobCurrency.SGD, R.string.currency_sgd),
		new MojobPublishCurrency(MojobCurrency.SEK, R.string.currency_sek),
		new MojobPublishCurrency(MojobCurrency.INR, R.string.currency_inr),
		
		new MojobPublishCurrency(MojobCurrency.PHP, R.string.currency_php),
		new MojobPublishCurrency(MojobCurrency.THB, R.string.currency_thb),
		new MojobPublishCurrency(MojobCurrency.IDR, R.string.currency_idr),
		new MojobPublishCurrency(MojobCurrency.AUD, R.string.currency_aud),
		
		new MojobPublishCurrency(MojobCurrency.MYR, R.string.currency_myr),
		
		new MojobPublishCurrency(MojobCurrency.GBP, R.string.currency_gbp)	
	};
	
	/**
	 * SEK is lifted to the front, and DKK takes its place after RMB.
	 */
	public static final MojobPublishCurrency[] currencies_sv = new MojobPublishCurrency[] {
		new MojobPublishCurrency(MojobCurrency.SEK, R.string.currency_sek),
		new MojobPublishCurrency(MojobCurrency.NOK, R.string.currency_nok),
		new MojobPublishCurrency(MojobCurrency.EUR, R.string.currency_euro),
		new MojobPublishCurrency(MojobCurrency.USD, R.string.currency_usd),
		new MojobPublishCurrency(MojobCurrency.RMB, R.string.currency_rmb),
		
		new MojobPublishCurrency(MojobCurrency.DKK, R.string.currency_dkk),
		new MojobPublishCurrency(MojobCurrency.SGD, R.string.currency_sgd),
		new MojobPublishCurrency(MojobCurrency.INR, R.string.currency_inr),
		new MojobPublishCurrency(MojobCurrency.PHP, R.string.currency_php),
		
		new MojobPublishCurrency(MojobCurrency.THB, R.string.currency_thb),
		new MojobPublishCurrency(MojobCurrency.IDR, R.string.currency_idr),
		new MojobPublishCurrency(MojobCurrency.AUD, R.string.currency_aud),
		new MojobPublishCurrency(MojobCurrency.MYR, R.string.currency_myr),
		
		new MojobPublishCurrency(MojobCurrency.GBP, R.string.currency_gbp)	
	};
	
	/**
	 * INR comes first. Two elements share the first source line, but the array still has fourteen
	 * entries.
	 */
	public static final MojobPublishCurrency[] currencies_hi = new MojobPublishCurrency[] {
		new MojobPublishCurrency(MojobCurrency.INR, R.string.currency_inr),		new MojobPublishCurrency(MojobCurrency.NOK, R.string.currency_nok),
		new MojobPublishCurrency(MojobCurrency.EUR, R.string.currency_euro),
		new MojobPublishCurrency(MojobCurrency.USD, R.string.currency_usd),
		new MojobPublishCurrency(MojobCurrency.RMB, R.string.currency_rmb),
		
		new MojobPublishCurrency(MojobCurrency.DKK, R.string.currency_dkk),
		new MojobPublishCurrency(MojobCurrency.SGD, R.string.currency_sgd),
		new MojobPublishCurrency(MojobCurrency.SEK, R.string.currency_sek),
		new MojobPublishCurrency(MojobCurrency.PHP, R.string.currency_php),
		
		new MojobPublishCurrency(MojobCurrency.THB, R.string.currency_thb),
		new MojobPublishCurrency(MojobCurrency.IDR, R.string.currency_idr),
		new MojobPublishCurrency(MojobCurrency.AUD, R.string.currency_aud),
		new MojobPublishCurrency(MojobCurrency.MYR, R.string.currency_myr),
		
		new MojobPublishCurrency(MojobCurrency.GBP, R.string.currency_gbp)

	};
	
	/*
	 * 菲律宾文/塔加拉语（fil-PH｜tl-PH）
	 */
	public static final MojobPublishCurrency[] currencies_tl = new MojobPublishCurrency[] {
		new MojobPublishCurrency(MojobCurrency.PHP, R.string.currency_php),	
		new MojobPublishCurrency(MojobCurrency.USD, R.string.currency_usd),
		new MojobPublishCurrency(MojobCurrency.EUR, R.string.currency_euro),
		new MojobPublishCurrency(MojobCurrency.NOK, R.string.currency_nok),
		
		new MojobPublishCurrency(MojobCurrency.RMB, R.string.currency_rmb),
		new MojobPublishCurrency(MojobCurrency.DKK, R.string.currency_dkk),
		new MojobPublishCurrency(MojobCurrency.SGD, R.string.currency_sgd),
		new MojobPublishCurrency(MojobCurrency.SEK, R.string.currency_sek),
		
		new MojobPublishCurrency(MojobCurrency.INR, R.string.currency_inr),
		new MojobPublishCurrency(MojobCurrency.THB, R.string.currency_thb),
		new MojobPublishCurrency(MojobCurrency.IDR, R.string.currency_idr),
		new MojobPublishCurrency(MojobCurrency.AUD, R.string.currency_aud),
		
		new MojobPublishCurrency(MojobCurrency.MYR, R.string.currency_myr),
		new MojobPublishCurrency(MojobCurrency.GBP, R.string.currency_gbp)
	};
	
	/**
	 * Like "zh" and the Tagalog list above, this is the "en" order with one currency moved to the
	 * front, here THB.
	 */
	public static final MojobPublishCurrency[] currencies_th = new MojobPublishCurrency[] {
		new MojobPublishCurrency(MojobCurrency.THB, R.string.currency_thb),		
		new MojobPublishCurrency(MojobCurrency.USD, R.string.currency_usd),
		new MojobPublishCurrency(MojobCurrency.EUR, R.string.currency_euro),
		new MojobPublishCurrency(MojobCurrency.NOK, R.string.currency_nok),
		
		new MojobPublishCurrency(MojobCurrency.RMB, R.string.currency_rmb),
		new MojobPublishCurrency(MojobCurrency.DKK, R.string.currency_dkk),
		new MojobPublishCurrency(MojobCurrency.SGD, R.string.currency_sgd),
		new MojobPublishCurrency(MojobCurrency.SEK, R.string.currency_sek),
		
		new MojobPublishCurrency(MojobCurrency.INR, R.string.currency_inr),
		new MojobPublishCurrency(MojobCurrency.PHP, R.string.currency_php),
		new MojobPublishCurrency(MojobCurrency.IDR, R.string.currency_idr),
		new MojobPublishCurrency(MojobCurrency.AUD, R.string.currency_aud),
		
		new MojobPublishCurrency(MojobCurrency.MYR, R.string.currency_myr),
		new MojobPublishCurrency(MojobCurrency.GBP, R.string.currency_gbp)

	};
	
	/**
	 * The "en" order with IDR moved to the front.
	 */
	public static final MojobPublishCurrency[] currencies_id = new MojobPublishCurrency[] {
		new MojobPublishCurrency(MojobCurrency.IDR, R.string.currency_idr),	
		new MojobPublishCurrency(MojobCurrency.USD, R.string.currency_usd),
		new MojobPublishCurrency(MojobCurrency.EUR, R.string.currency_euro),
		new MojobPublishCurrency(MojobCurrency.NOK, R.string.currency_nok),

		new MojobPublishCurrency(MojobCurrency.RMB, R.string.currency_rmb),
		new MojobPublishCurrency(MojobCurrency.DKK, R.string.currency_dkk),
		new MojobPublishCurrency(MojobCurrency.SGD, R.string.currency_sgd),
		new MojobPublishCurrency(MojobCurrency.SEK, R.string.currency_sek),
		
		new MojobPublishCurrency(MojobCurrency.INR, R.string.currency_inr),
		new MojobPublishCurrency(MojobCurrency.PHP, R.string.currency_php),
		new MojobPublishCurrency(MojobCurrency.THB, R.string.currency_thb),		
		new MojobPublishCurrency(MojobCurrency.AUD, R.string.currency_aud),
		
		new MojobPublishCurrency(MojobCurrency.MYR, R.string.currency_myr),
		new MojobPublishCurrency(MojobCurrency.GBP, R.string.currency_gbp)
	};
	
	/**
	 * The "en" order with MYR moved to the front, which leaves GBP last, as it is in every other
	 * array.
	 */
	public static final MojobPublishCurrency[] currencies_ms = new MojobPublishCurrency[] {
		new MojobPublishCurrency(MojobCurrency.MYR, R.string.currency_myr),		
		new MojobPublishCurrency(MojobCurrency.USD, R.string.currency_usd),
		new MojobPublishCurrency(MojobCurrency.EUR, R.string.currency_euro),
		new MojobPublishCurrency(MojobCurrency.NOK, R.string.currency_nok),
		
		new MojobPublishCurrency(MojobCurrency.RMB, R.string.currency_rmb),
		new MojobPublishCurrency(MojobCurrency.DKK, R.string.currency_dkk),
		new MojobPublishCurrency(MojobCurrency.SGD, R.string.currency_sgd),
		new MojobPublishCurrency(MojobCurrency.SEK, R.string.currency_sek),
		
		new MojobPublishCurrency(MojobCurrency.INR, R.string.currency_inr),
		new MojobPublishCurrency(MojobCurrency.PHP, R.string.currency_php),
		new MojobPublishCurrency(MojobCurrency.THB, R.string.currency_thb),
		new MojobPublishCurrency(MojobCurrency.IDR, R.string.currency_idr),
		
		new MojobPublishCurrency(MojobCurrency.AUD, R.string.currency_aud),
		new MojobPublishCurrency(MojobCurrency.GBP, R.string.currency_gbp)
	};
	
	static {
		// Reads the arrays declared above, which are already built here because static
		// initializers run in source order.
		langCurrenciesMapping.put("zh", currencies_zh);
		langCurrenciesMapping.put("es", currencies_es);
		langCurrenciesMapping.put("en", currencies_en);
		langCurrenciesMapping.put("nb", currencies_nb);
		
		langCurrenciesMapping.put("da", currencies_da);
		langCurrenciesMapping.put("sv", currencies_sv);
		langCurrenciesMapping.put("hi", currencies_hi);
		// The Philippine array is stored only under "tl", so a code such as "fil" gets the "es"
		// array instead.
		langCurrenciesMapping.put("tl", currencies_tl);
		
		langCurrenciesMapping.put("th", currencies_th);
		langCurrenciesMapping.put("id", currencies_id);
		langCurrenciesMapping.put("ms", currencies_ms);
	}
	
	/**
	 * Looks the code up exactly as given. A null or unregistered code, such as "fr" or "zh-CN",
	 * returns currencies_es, whose first entry is EUR. Whatever it returns is the stored array
	 * itself.
	 */
	public static MojobPublishCurrency[] getCurrencies(String sysLang) {
		if(langCurrenciesMapping.containsKey(sysLang)) {
			return langCurrenciesMapping.get(sysLang);
		} else {
			return currencies_es;
		}
	}
	
	/**
	 * Scans currencies_es in order and compares with ==, so it matches only the identical
	 * MojobCurrency object used in the tables. Every array pairs each currency with the same label
	 * resource, so the entry found has the label any language's array would give, though the
	 * instance comes from currencies_es. When nothing matches, including null input, it returns
	 * currencies_es[0], the EUR entry, instead of null.
	 */
	public static MojobPublishCurrency getCurency(MojobCurrency mojobCurency) {
		 for(MojobPublishCurrency tmp : currencies_es) {
			if(tmp.getCurrency() == mojobCurency) {
				return tmp;
			}
		}
		 return currencies_es[0];
	}
	
	/**
	 * Both fields are set once in the constructor and have no setters, so entries shared through
	 * the static arrays keep their values.
	 */
	private int currencyStringResId;
	private MojobCurrency currency;
	
	/**
	 * stringResId is the resource id of the label shown for this currency.
	 */
	public MojobPublishCurrency(MojobCurrency currency, int stringResId) {
		currencyStringResId = stringResId;
		this.currency = currency;
	}

	/**
	 * This is a resource id, not text: it must be resolved through Android resources, for example
	 * with getString, to get the label.
	 */
	public int getCurrencyStringResId() {
		return currencyStringResId;
	}

	public MojobCurrency getCurrency() {
		return currency;
	}
	
	
}
