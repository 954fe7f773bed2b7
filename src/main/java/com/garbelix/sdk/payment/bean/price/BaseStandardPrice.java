/*
 * Holds one item's prices keyed by currency code, built by create from the "price_cfg" object of a
 * JSON response, and chooses which currency and amount to report. getCurrency resolves the
 * currency and stores it in cacheCurrency, and getAmount looks that currency up in the map and
 * stores the result in cacheAmount. setCurrrentCurrency and setCurrencyToPriceMap call clearCache
 * so the next read recomputes both values. The static cacheEnabled flag is shared by every
 * instance and, when false, makes both reads recompute on each call. create picks
 * StandardPriceCache or StandardPrice by price source.
 */
package com.garbelix.sdk.payment.bean.price;

import android.content.Context;
import android.text.TextUtils;

import com.garbelix.sdk.annotation.FiledDocItem;
import com.garbelix.sdk.payment.GPCGameItemPriceSource;
import com.garbelix.sdk.payment.bean.GPCGameItemPrice;
import com.garbelix.sdk.payment.bean.GPCGameItemPricingContract;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.LogUtils;

import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseStandardPrice implements GPCGameItemPrice {
    public static final String TAG = "StandardPriceCache";
    public static final String DEFAULT_CURRENCY = "USD";
    /**
     * Static, so switching it affects all instances at once; the cache fields are still written
     * while it is false, just never read.
     */
    public static boolean cacheEnabled = true;

    protected int itemId;

    protected Map<String, Double> currencyToPriceMap = new HashMap<>();

    @FiledDocItem(description = "当前币种")
    protected String currrentCurrency = "";
    @FiledDocItem(description = "缓存币种")
    protected String cacheCurrency = "";
    /**
     * Needed alongside cacheAmount because -1 is itself a valid cached result meaning "no price".
     */
    protected boolean isCacheAmountValid = false;
    protected double cacheAmount = -1;

    /**
     * Returns -1 both when the currency key is absent and when it maps to a null value, so callers
     * treat -1 as "no price".
     */
    public double getPrice(String currency) {
        if (!currencyToPriceMap.containsKey(currency)) {
            LogUtils.e(TAG, itemId + " Not found " + currency + " price in Standard price.Please config it in platform.");
            return -1;
        }
        Double value = currencyToPriceMap.get(currency);
        return (value != null) ? value : -1.0;
    }

    public Map<String, Double> getCurrencyToPriceMap() {
        return currencyToPriceMap;
    }

    /**
     * A null argument also clears the cache, since "".equals(null) is false, and is then stored as
     * "" so later equals calls cannot throw.
     */
    public void setCurrrentCurrency(String currrentCurrency) {
        //如果两次设置的币种不一样，需要清除缓存
        if (!this.currrentCurrency.equals(currrentCurrency)) {
            clearCache();
        }
        if (TextUtils.isEmpty(currrentCurrency)) {
            this.currrentCurrency = "";
        } else {
            this.currrentCurrency = currrentCurrency;
        }
    }

    /**
     * getAmount caches its result, so this also fills the cache for later reads.
     */
    public boolean isAvailable() {
        return getAmount() != -1;
    }

    @Override
    public double getAmount() {
        // A missing price is cached as well: after one -1 lookup, later calls return -1 without
        // logging until clearCache runs.
        if (isCacheAmountValid && cacheEnabled) {
            LogUtils.d("cacheAmount:" + cacheAmount);
            return cacheAmount;
        } else {
            double amount = getPrice(getCurrency());
            cacheAmount = amount;
            isCacheAmountValid = true;
            return amount;
        }
    }

    @Override
    public String getCurrency() {
        String currency;
        // An empty cacheCurrency means "not resolved yet", which is why clearCache resets it to ""
        // rather than null.
        if (!TextUtils.isEmpty(cacheCurrency) && cacheEnabled) {
            LogUtils.d("cacheCurrency:" + cacheCurrency);
            return cacheCurrency;
        }
        LogUtils.d("currrentCurrency:" + currrentCurrency);
        // An explicitly set currency is used as is, without checking the map, so getAmount can
        // still yield -1 for it.
        if (!TextUtils.isEmpty(currrentCurrency)) {
            currency = currrentCurrency;
        } else {
            Context context = null;
            if (ModulesManager.getContext() != null) {
                context = ModulesManager.getContext();
            }
            if (context != null) {
                // Uses the first locale in the device's preference list.
                Locale locale = context.getResources().getConfiguration().getLocales().get(0);
                try {
                    // Currency.getInstance throws for a locale without a usable country, for
                    // example a language-only locale, and that case falls back to USD.
                    currency = Currency.getInstance(locale).getCurrencyCode();
                } catch (Exception e) {
                    currency = DEFAULT_CURRENCY;
                }
            } else {
                LogUtils.e(TAG, "context is null.");
                currency = DEFAULT_CURRENCY;
            }
            //找不到币种的价格，需要切换为默认币种
            if (!currencyToPriceMap.containsKey(currency)) {
                LogUtils.i(TAG, itemId + " Not found " + currency + " price in Standard price.");
                currency = DEFAULT_CURRENCY;
            }
        }
        LogUtils.d("currency:" + currency);
        cacheCurrency = currency;
        return currency;
    }

    @Override
    public double getOriginalAmount() {
        // No separate original price at this level, so the two amounts are equal unless a subclass
        // overrides one of them.
        return getAmount();
    }

    public boolean hasPrice(String currency) {
        return getPrice(currency) != -1;
    }

    public int getItemId() {
        return itemId;
    }

    public void setCurrencyToPriceMap(Map<String, Double> currencyToPriceMap) {
        //设置了新的价格表，需要清除缓存
        clearCache();
        this.currencyToPriceMap = currencyToPriceMap;
    }

    /**
     * Static synchronized, so it locks on the class and concurrent creates run one at a time. An
     * unrecognised source falls back to the cache variant.
     */
    public static synchronized BaseStandardPrice create(int itemId, JSONObject jsonObject, GPCGameItemPriceSource gpcGameItemPriceSource) {
        try {
            BaseStandardPrice standardPrice;
            if (GPCGameItemPriceSource.GPCGameItemPriceSourceCache == gpcGameItemPriceSource) {
                standardPrice = new StandardPriceCache();
            } else if (GPCGameItemPriceSource.GPCGameItemPriceSourceRealTime == gpcGameItemPriceSource) {
                standardPrice = new StandardPrice();
            } else {
                LogUtils.e(TAG, "UNKNOWN:" + gpcGameItemPriceSource);
                standardPrice = new StandardPriceCache();
            }
            standardPrice.itemId = itemId;
            // When price_cfg is absent or has no keys the object is still returned, with an empty
            // map, so isAvailable reports false.
            if (!jsonObject.isNull("price_cfg")) {
                JSONObject priceJsonData = jsonObject.getJSONObject("price_cfg");
                Map<String, Double> currencyToPriceMap = new HashMap<>();
                JSONArray array = priceJsonData.names();
                if (array != null) {
                    for (int n = 0; n < array.length(); ++n) {
                        String column = (String) array.get(n);
                        // getDouble throws JSONException for a non-numeric value, which makes the
                        // whole create return null.
                        currencyToPriceMap.put(column, priceJsonData.getDouble(column));
                    }
                    standardPrice.setCurrencyToPriceMap(currencyToPriceMap);
                } else {
                    LogUtils.e(TAG, itemId + " not found any price in price_cfg.");
                }
            } else {
                LogUtils.e(TAG, itemId + " response data error. not found price_cfg.");
            }
            return standardPrice;
        } catch (JSONException e) {
            LogUtils.e(TAG, "itemId:" + itemId, e);
        }
        return null;
    }

    public void clearCache() {
        cacheCurrency = "";
        isCacheAmountValid = false;
        cacheAmount = -1;
    }

    @Override
    public GPCGameItemPricingContract getPriceContract() {
        // Always null here.
        return null;
    }
}
