/*
 * Checks the text of an item's price tag under different device locales: which currency from the
 * item's price_cfg is chosen, how it is formatted, and what shows when there is no usable price.
 * tag turns an item's JSON into a real-time price and then into a tag. tearDown puts the default
 * tag text back to "" before destroy, because the first test expects "" and creates no GPCPayment.
 */
package com.garbelix.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.garbelix.sdk.payment.bean.price.BaseStandardPrice;
import com.garbelix.sdk.payment.bean.pricetag.BaseStandardPriceTag;
import com.garbelix.sdk.payment.utils.PaymentLocalize;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PriceDisplayTest {
    private GPCPayment payment;

    @After
    public void tearDown() {
        if (payment != null) {
            payment.setGameItemDefaultPriceTagText("");
            payment.destroy();
        }
    }

    /**
     * Both the price and the tag are built with the item's id and the real-time source, and the
     * tag gets a new PaymentLocalize.
     */
    private static BaseStandardPriceTag tag(String item) throws Exception {
        JSONObject json = new JSONObject(item);
        BaseStandardPrice price = BaseStandardPrice.create(json.getInt("id"), json, GPCGameItemPriceSource.GPCGameItemPriceSourceRealTime);
        return BaseStandardPriceTag.create(json.getInt("id"), price, new PaymentLocalize(), GPCGameItemPriceSource.GPCGameItemPriceSourceRealTime);
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void thePriceIsShownInTheDevicesCurrencyElseInUsd() throws Exception {
        PaymentTestSupport.start();

        // On a Japanese device the JPY entry exists, so 160 is shown with the yen sign and no
        // decimals.
        assertEquals("￥160", tag("{\"id\":1,\"price_cfg\":{\"USD\":0.99,\"JPY\":160}}").getText());
        // No price in yen: the US dollar price, formatted for the US.
        assertEquals("$4.99", tag("{\"id\":2,\"price_cfg\":{\"USD\":4.99,\"EUR\":4.5}}").getText());
        // A locale set on the tag formats the same price its way.
        BaseStandardPriceTag german = tag("{\"id\":3,\"price_cfg\":{\"USD\":4.5}}");
        german.setLocale(Locale.GERMANY);
        // The German format may separate the number and the sign with a no-break space. Replacing
        // it with a plain space keeps the check independent of that.
        assertEquals("4,50 $", german.getText().replace('\u00a0', ' '));
        assertFalse(german.isDiscounted());
        // Neither yen nor dollars: the price is not shown (the game's default text, "" until it sets one).
        assertEquals("", tag("{\"id\":4,\"price_cfg\":{\"EUR\":4.5}}").getText());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void yuanAreShownPlainAndAMissingPriceShowsTheGamesDefaultText() throws Exception {
        payment = new GPCPayment(PaymentTestSupport.start());
        payment.setGameItemDefaultPriceTagText("--");

        // CNY is chosen over USD, so 6 yuan shows as "6.0 元".
        assertEquals("6.0 元", tag("{\"id\":1,\"price_cfg\":{\"CNY\":6,\"USD\":0.99}}").getText());
        assertEquals("--", tag("{\"id\":2,\"price_cfg\":{}}").getText());
        // An item with no price_cfg at all also falls back to the default text for its original
        // price.
        assertEquals("--", tag("{\"id\":3}").getOriginalPriceText());
    }
}
