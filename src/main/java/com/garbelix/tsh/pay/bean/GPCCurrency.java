/*
 * Maps the device's detected country to a Currency constant and gives each currency a display
 * label and an ISO 4217 code. detectByCountry looks up the upper-cased country code in a
 * country-to-currency map and falls back to a caller-given default. getDisplayName uses a small
 * override map, and getISO4217DisplayName uses a fixed switch. Both maps are static and built
 * lazily on first use, and they store enum names so that lookups can be turned back into constants
 * with valueOf.
 */
package com.garbelix.tsh.pay.bean;

import com.garbelix.operations.OperationsSDKApplication;
import com.garbelix.ops.CountryDetector;

import java.util.HashMap;
import java.util.Locale;

/**
 * The {@code Currency} represents currency name and the display name of different territory.
 * <p>
 */
public class GPCCurrency {

    private static final String TAG = "GPCCurrency";

    /**
     * Keys are upper-case two-letter country codes and values are Currency names; several
     * countries share one value.
     */
    private static HashMap<String, String> countryCurrencyMap;

    /**
     * Holds only the currencies whose label differs from their enum name.
     */
    private static HashMap<String, String> displayNameMap;

    /**
     * Any country not in the map returns defaultCurrency unchanged, including a null default. For
     * example, "fr" is upper-cased to "FR" and gives EUR, while an unlisted "NZ" gives the
     * default.
     */
    public static Currency detectByCountry(Currency defaultCurrency) {
        // Filled once on the first call and reused by every later call.
        if (countryCurrencyMap == null) {
            countryCurrencyMap = new HashMap<>();
            countryCurrencyMap.put("US", Currency.USD.name());
            countryCurrencyMap.put("AS", Currency.USD.name());
            countryCurrencyMap.put("TW", Currency.TWD.name());
            countryCurrencyMap.put("BR", Currency.BRL.name());
            countryCurrencyMap.put("MX", Currency.MXN.name());
            countryCurrencyMap.put("TH", Currency.THB.name());
            countryCurrencyMap.put("RU", Currency.RUB.name());
            countryCurrencyMap.put("JP", Currency.JPY.name());
            countryCurrencyMap.put("KR", Currency.KRW.name());
            countryCurrencyMap.put("VN", Currency.VND.name());
            countryCurrencyMap.put("ID", Currency.IDR.name());
            // The enum constant here is RMB; getISO4217DisplayName turns it into "CNY".
            countryCurrencyMap.put("CN", Currency.RMB.name());
            countryCurrencyMap.put("DE", Currency.EUR.name());
            countryCurrencyMap.put("ES", Currency.EUR.name());
            countryCurrencyMap.put("IT", Currency.EUR.name());
            countryCurrencyMap.put("PT", Currency.EUR.name());
            countryCurrencyMap.put("FR", Currency.EUR.name());
            countryCurrencyMap.put("AE", Currency.AED.name());
            countryCurrencyMap.put("QA", Currency.QAR.name());
            countryCurrencyMap.put("EG", Currency.EGP.name());
            countryCurrencyMap.put("IN", Currency.INR.name());
            countryCurrencyMap.put("SG", Currency.SGD.name());
            countryCurrencyMap.put("CA", Currency.CAD.name());
            countryCurrencyMap.put("GB", Currency.GBP.name());
            countryCurrencyMap.put("AU", Currency.AUD.name());
            countryCurrencyMap.put("MO", Currency.MOP.name());
            countryCurrencyMap.put("PH", Currency.PHP.name());
            countryCurrencyMap.put("CO", Currency.COP.name());
            countryCurrencyMap.put("MY", Currency.MYR.name());
            countryCurrencyMap.put("TR", Currency.TRY.name());
            countryCurrencyMap.put("SA", Currency.SAR.name());
            countryCurrencyMap.put("CZ", Currency.CZK.name());
        }
        // Locale.US keeps the upper-casing independent of the device language. The lookup needs
        // the static sApplication to be set already.
        String country = CountryDetector.getCountryCode(OperationsSDKApplication.sApplication).toUpperCase(Locale.US);
        String currencyName = countryCurrencyMap.get(country);
        if (currencyName == null) {
            return defaultCurrency;
        }
        // valueOf cannot fail here, because each map value was produced by Currency.name().
        return Currency.valueOf(currencyName);
    }

    /**
     * Only TWD has a label of its own, "NT$"; any other currency falls back to its name, so JPY
     * gives "JPY".
     */
    public static String getDisplayName(Currency currency) {
        if (displayNameMap == null) {
            displayNameMap = new HashMap<>();
            displayNameMap.put(Currency.TWD.name(), "NT$");
        }
        String displayName = displayNameMap.get(currency.name());
        if (displayName == null) {
            return currency.name();
        }
        return displayName;
    }

    /**
     * Each constant has its own case, and only RMB differs from its enum name, giving "CNY". The
     * "USD" default is reached only by a constant added to the enum without a matching case, and a
     * null currency makes the switch throw.
     */
    public static String getISO4217DisplayName(Currency currency) {
        switch (currency) {
            case PHP: return "PHP";
            case USD: return "USD";
            case RMB: return "CNY";
            case EUR: return "EUR";
            case TWD: return "TWD";
            case BRL: return "BRL";
            case MXN: return "MXN";
            case THB: return "THB";
            case RUB: return "RUB";
            case JPY: return "JPY";
            case KRW: return "KRW";
            case IDR: return "IDR";
            case VND: return "VND";
            case AED: return "AED";
            case QAR: return "QAR";
            case EGP: return "EGP";
            case INR: return "INR";
            case SGD: return "SGD";
            case CAD: return "CAD";
            case GBP: return "GBP";
            case MOP: return "MOP";
            case AUD: return "AUD";
            case COP: return "COP";
            case MYR: return "MYR";
            case TRY: return "TRY";
            case SAR: return "SAR";
            case CZK: return "CZK";
            default:  return "USD";
        }
    }

    /**
     * Names match ISO 4217 codes except RMB, so code that needs the standard code should use
     * getISO4217DisplayName rather than name().
     */
    public enum Currency {
        USD, RMB, EUR, TWD, BRL, MXN, THB, RUB, JPY, KRW, IDR, VND, AED, QAR, EGP, INR, SGD, CAD, GBP, AUD, MOP, PHP, COP, MYR, TRY, SAR, CZK
    }
}
