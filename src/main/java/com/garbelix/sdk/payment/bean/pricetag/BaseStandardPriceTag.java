/*
 * Turns a BaseStandardPrice into display text for an item. getText and getOriginalPriceText share
 * one flow: the localized default text when the price is null or unavailable, "<amount> 元" for CNY
 * or RMB, and otherwise NumberFormat currency formatting, with any formatting failure also falling
 * back to the default text. The optional locale set through setLocale decides number style, with
 * US style used for USD when none is set. create picks StandardPriceTagCache or StandardPriceTag
 * by price source, defaulting to the cache variant.
 */
package com.garbelix.sdk.payment.bean.pricetag;

import com.garbelix.sdk.payment.GPCGameItemPriceSource;
import com.garbelix.sdk.payment.bean.GPCGameItemPriceTag;
import com.garbelix.sdk.payment.bean.price.BaseStandardPrice;
import com.garbelix.sdk.payment.utils.PaymentLocalize;
import com.garbelix.util.LogUtils;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public abstract class BaseStandardPriceTag implements GPCGameItemPriceTag {
    public static final String TAG = "BaseStandardPriceTag";
    protected int itemId;
    protected BaseStandardPrice standardPrice;
    protected Locale locale = null;
    protected PaymentLocalize paymentLocalize;

    public BaseStandardPriceTag(int itemId, BaseStandardPrice standardPrice, PaymentLocalize paymentLocalize) {
        this.itemId = itemId;
        this.standardPrice = standardPrice;
        this.paymentLocalize = paymentLocalize;
    }

    /**
     * Passing null returns to the default behaviour: US style for USD, the JVM default locale
     * otherwise.
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    public String getOriginalPriceText() {
        if (standardPrice == null) {
            LogUtils.d(TAG, itemId + " standardPrice is null.");
            return paymentLocalize.getGameItemDefaultPriceTagText();
        }
        if (!standardPrice.isAvailable()) {
            LogUtils.d(TAG, itemId + " standardPrice isAvailable false.");
            return paymentLocalize.getGameItemDefaultPriceTagText();
        }

        String currency = standardPrice.getCurrency();
        LogUtils.d(TAG, itemId + " standardPrice.getCurrency() = " + currency);
        // Handled before Currency.getInstance because "RMB" is not an ISO 4217 code and would
        // throw there; the double is concatenated directly, so 6.0 becomes "6.0 元".
        if ("CNY".equals(currency) || "RMB".equals(currency)) {
            return standardPrice.getOriginalAmount() + " 元";
        } else {
            try {
                // Throws IllegalArgumentException for a code Java does not know, which the catch
                // below turns into the default text.
                Currency currencyIns = Currency.getInstance(currency);
                NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
                if (locale != null) {
                    numberFormat = NumberFormat.getCurrencyInstance(locale);
                } else if ("USD".equals(currency)) {
                    numberFormat = NumberFormat.getCurrencyInstance(Locale.US);
                }
                // Overrides the locale's own currency so the symbol matches the price's currency,
                // while grouping and decimal style follow the locale; for example 0.99 with USD
                // and no locale gives "$0.99".
                numberFormat.setCurrency(currencyIns);
                return numberFormat.format(standardPrice.getOriginalAmount());
            } catch (Exception e) {
                LogUtils.w(TAG, "itemId:" + itemId, e);
            }
        }
        return paymentLocalize.getGameItemDefaultPriceTagText();
    }

    @Override
    public String getText() {
        if (standardPrice == null) {
            LogUtils.d(TAG, itemId + " standardPrice is null.");
            return paymentLocalize.getGameItemDefaultPriceTagText();
        }
        if (!standardPrice.isAvailable()) {
            LogUtils.d(TAG, itemId + " standardPrice isAvailable false.");
            return paymentLocalize.getGameItemDefaultPriceTagText();
        }

        String currency = standardPrice.getCurrency();
        LogUtils.d(TAG, itemId + " standardPrice.getCurrency() = " + currency);
        if ("CNY".equals(currency) || "RMB".equals(currency)) {
            return standardPrice.getAmount() + " 元";
        } else {
            double standAmount = standardPrice.getAmount();
            // getAmount reports a missing price as -1; this returns the default text instead of
            // formatting that sentinel as an amount.
            if (standAmount == -1) {
                LogUtils.d(TAG, itemId + " standardPrice getAmount() is undefine currency.");
                return paymentLocalize.getGameItemDefaultPriceTagText();
            }
            try {
                Currency currencyIns = Currency.getInstance(currency);
                NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
                if (locale != null) {
                    numberFormat = NumberFormat.getCurrencyInstance(locale);
                } else if ("USD".equals(currency)) {
                    numberFormat = NumberFormat.getCurrencyInstance(Locale.US);
                }
                numberFormat.setCurrency(currencyIns);
                return numberFormat.format(standAmount);
            } catch (Exception e) {
                LogUtils.w(TAG, "itemId:" + itemId, e);
            }
        }
        return paymentLocalize.getGameItemDefaultPriceTagText();
    }

    @Override
    public boolean isDiscounted() {
        if (null == standardPrice) {
            return false;
        }
        // Exact double comparison; with BaseStandardPrice's own getOriginalAmount, which returns
        // getAmount, this is false unless a subclass overrides one of them.
        return standardPrice.getAmount() != standardPrice.getOriginalAmount();
    }

    /**
     * An unrecognised source is logged and treated as the cache variant, matching
     * BaseStandardPrice.create.
     */
    public static BaseStandardPriceTag create(int itemId, BaseStandardPrice standardPrice, PaymentLocalize paymentLocalize, GPCGameItemPriceSource gpcGameItemPriceSource) {
        if (GPCGameItemPriceSource.GPCGameItemPriceSourceCache == gpcGameItemPriceSource) {
            return new StandardPriceTagCache(itemId, standardPrice, paymentLocalize);
        } else if (GPCGameItemPriceSource.GPCGameItemPriceSourceRealTime == gpcGameItemPriceSource) {
            return new StandardPriceTag(itemId, standardPrice, paymentLocalize);
        } else {
            LogUtils.e(TAG, "UNKNOWN:" + gpcGameItemPriceSource);
            return new StandardPriceTagCache(itemId, standardPrice, paymentLocalize);
        }
    }

}
