/*
 * Keeps a built-in table of countries with their calling codes and ISO codes, and uses it to find
 * the user's country, its position in the table and its "+" dial prefix, and to strip or format
 * the country part of phone numbers. All state is static: initCountries fills the two country
 * vectors on first use and is called first by each public method except formatInternational, while
 * the country code, dial prefix and SIM country are each worked out once and cached.
 * getCountryCode reads getSimCountryIso and falls back to the device locale, and getDialPrefix and
 * the index lookups build on its result. Most failures are caught and dropped, so callers get a
 * fallback value instead of an exception.
 */
package com.belravo.trillian.android;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.Vector;

/**
 * Declared abstract and holding only static members, so it is used through the class itself and
 * never instantiated.
 */
public abstract class CountryDialCodes
{
   /**
    * Full table in display order; positions in it are the indices getCountryIndex returns, so
    * inserting or reordering entries shifts those indices for every caller that stores or passes
    * them.
    */
   private static Vector countries;
   /**
    * Short list that holds a single United States entry after initCountries;
    * findDefaultCountryIndex and getDefaultCountries use it instead of the full table.
    */
   private static Vector defaultCountries;
   /**
    * Cached result of getCountryCode: null until first computed, then never null again because
    * getCountryCode stores "us" when nothing else was found.
    */
   private static String countryCode;
   /**
    * Cached "+"-prefixed dial code for countryCode; it stays null while no table entry matches
    * that code, so the lookup is repeated on each call until one does.
    */
   private static String dialPrefix;
   /**
    * The SIM's country, as getSimCountryIso read it.
    */
   private static String simCountryIso;
   
   static {
      // The vectors start empty and are filled by initCountries on first use, so isEmpty doubles
      // as the not-yet-loaded check.
      CountryDialCodes.countries = new Vector();
      CountryDialCodes.defaultCountries = new Vector();
   }
   
   // Removes the leading '+' and the first matching dial code from a phone number.
   public static final String stripCountryCode(String s) {
      // Makes sure the table is loaded before it is scanned; without it the loop would see an
      // empty vector and strip nothing.
      initCountries();
      // Only '+'-prefixed numbers are touched; null, empty or unprefixed input is returned exactly
      // as given.
      if (s != null && s.length() > 0 && s.startsWith("+")) {
         s = s.substring(1);
         try {
            // Entries are scanned in table order and the first dial code that prefixes the digits
            // wins; entries that share a code strip the same length. Example: "+15551234" becomes
            // "15551234", first matches American Samoa's "1" at index 4, and returns "5551234".
            for (int size = CountryDialCodes.countries.size(), i = 0; i < size; ++i) {
               if (s.startsWith(((CountryCode)CountryDialCodes.countries.elementAt(i)).dialCode)) {
                  return s.substring(((CountryCode)CountryDialCodes.countries.elementAt(i)).dialCode.length());
               }
            }
         }
         catch (Throwable e) {
         }
      }
      // Reached with the '+' already removed when no dial code matched or the scan threw, so "+"
      // alone gives an empty string.
      return s;
   }
   
   // Formats the name as an international phone number when it is just the '+' address itself.
   public static String formatInternational(String name, String address) {
      // Applies only when the address begins with '+' and StringUtils.areEqual reports it equal to
      // the name; in every other case the name comes back unchanged.
      if (name != null && address != null && address.charAt(0) == '+' && StringUtils.areEqual(address, name)) {
         // Drop everything from the '@' on
         if (address.indexOf(64) > 0) {
            // The part before '@' becomes both the text to parse and the fallback result, so
            // "+15551234@host" is parsed as "+15551234" and returned in that form if parsing
            // fails.
            name = address.substring(0, address.indexOf(64));
            address = name;
         }
         try {
            // The empty default region leaves libphonenumber to read the country from the leading
            // '+'; if parsing or formatting throws, name keeps the value it had before this block.
            final PhoneNumberUtil helper = PhoneNumberUtil.getInstance();
            // INTERNATIONAL format gives the '+' and country code followed by the national number
            // in grouped form.
            name = helper.format(helper.parse(address, ""), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
         }
         catch (Throwable e) {
         }
      }
      return name;
   }
   
   /**
    * Finds the position in getCountries of the user's country: the account country when an Astra
    * account is logged in and has a non-empty country, otherwise getCountryCode. No match or any
    * exception gives 0, which points at the first table entry.
    */
   public static int getCountryIndex() {
      initCountries();
      try {
         // Starts from the device-derived code, which also performs its one-time caching.
         String s = getCountryCode();
         // Overrides the device-derived code; a null or empty account country leaves s as
         // getCountryCode returned it.
         if (TrillianAPI.GetInstance().IsAstraLoggedIn() && AstraAccountsStorage.getInstance().getAccount(TrillianAPI.GetInstance().GetAstraAccountName()).getCountry() != null && AstraAccountsStorage.getInstance().getAccount(TrillianAPI.GetInstance().GetAstraAccountName()).getCountry().length() > 0) {
            s = AstraAccountsStorage.getInstance().getAccount(TrillianAPI.GetInstance().GetAstraAccountName()).getCountry();
         }
         // Linear scan by ISO code; for "gb" it stops at the United Kingdom entry's position.
         for (int size = CountryDialCodes.countries.size(), i = 0; i < size; ++i) {
            if (StringUtils.areEqual(s, ((CountryCode)CountryDialCodes.countries.elementAt(i)).isoCode)) {
               return i;
            }
         }
      }
      catch (Throwable e) {
      }
      return 0;
   }
   
   /**
    * Same lookup as getCountryIndex but over defaultCountries. With the single "us" entry
    * initCountries adds, both a match and a miss give 0, so the result only varies if the returned
    * vector gains entries.
    */
   public static int findDefaultCountryIndex() {
      initCountries();
      try {
         String s = getCountryCode();
         if (TrillianAPI.GetInstance().IsAstraLoggedIn() && AstraAccountsStorage.getInstance().getAccount(TrillianAPI.GetInstance().GetAstraAccountName()).getCountry() != null && AstraAccountsStorage.getInstance().getAccount(TrillianAPI.GetInstance().GetAstraAccountName()).getCountry().length() > 0) {
            s = AstraAccountsStorage.getInstance().getAccount(TrillianAPI.GetInstance().GetAstraAccountName()).getCountry();
         }
         for (int size = CountryDialCodes.defaultCountries.size(), i = 0; i < size; ++i) {
            if (StringUtils.areEqual(s, ((CountryCode)CountryDialCodes.defaultCountries.elementAt(i)).isoCode)) {
               return i;
            }
         }
      }
      catch (Throwable e) {
      }
      return 0;
   }
   
   /**
    * Returns the shared vector itself, not a copy, so changes made by a caller are seen by every
    * later lookup in this class.
    */
   public static Vector getCountries() {
      initCountries();
      return CountryDialCodes.countries;
   }
   
   /**
    * Also the shared vector, so a caller adding entries changes what findDefaultCountryIndex can
    * return.
    */
   public static Vector getDefaultCountries() {
      initCountries();
      return CountryDialCodes.defaultCountries;
   }
   
   // SIM country first, then the device locale, then "us".
   public static String getCountryCode() {
      // Worked out once and cached in countryCode; later changes to the SIM or the locale are not
      // picked up for the rest of the process.
      initCountries();
      try {
         if (CountryDialCodes.countryCode == null) {
            final String s = getSimCountryIso();
            CountryDialCodes.countryCode = s;
            // A null or empty SIM value falls through to the locale's country, lowercased with
            // Locale.US so the result does not depend on the device language's case rules; the
            // locale may still give an empty string, which is then cached.
            if (s == null || s.length() <= 0) {
               CountryDialCodes.countryCode = TrillianApplication.getContext().getResources().getConfiguration().locale.getCountry().toLowerCase(Locale.US);
            }
         }
      }
      catch (Throwable e) {
      }
      String code = CountryDialCodes.countryCode;
      // Only null becomes "us", which happens when neither the SIM nor the locale lookup produced
      // a value; an empty string from the locale is kept as it is.
      if (code == null) {
         code = "us";
      }
      CountryDialCodes.countryCode = code;
      return code;
   }
   
   /**
    * Builds "+" plus the dial code of the first table entry whose ISO code equals getCountryCode,
    * for example "gb" gives "+44". Unlike getCountryIndex it does not look at the account country,
    * and it returns null when no entry matches.
    */
   public static String getDialPrefix() {
      initCountries();
      try {
         if (CountryDialCodes.dialPrefix == null) {
            final String country = getCountryCode();
            for (int size = CountryDialCodes.countries.size(), i = 0; i < size; ++i) {
               if (StringUtils.areEqual(country, ((CountryCode)CountryDialCodes.countries.elementAt(i)).isoCode)) {
                  // Example: for "us" the scan reaches the United States entry and stores "+1";
                  // the break keeps the first match.
                  CountryDialCodes.dialPrefix = "+" + ((CountryCode)CountryDialCodes.countries.elementAt(i)).dialCode;
                  break;
               }
            }
         }
      }
      catch (Throwable e) {
      }
      return CountryDialCodes.dialPrefix;
   }
   
   /**
    * First source consulted by getCountryCode; the table load at the start is not needed for this
    * lookup itself.
    */
   public static String getSimCountryIso() {
      initCountries();
      try {
         if (CountryDialCodes.simCountryIso == null) {
            // On any failure the field stays null and is retried next call. Any non-null result is
            // cached, even an empty one.
            CountryDialCodes.simCountryIso = ((TelephonyManager)TrillianApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
         }
      }
      catch (Throwable e) {
      }
      return CountryDialCodes.simCountryIso;
   }
   
   /**
    * Fills both vectors when empty; because each fill is guarded by isEmpty, calls after the first
    * do nothing. Dial codes are stored as digit strings without '+', and ISO codes in lowercase,
    * the same form getCountryCode gives the locale country.
    */
   private static void initCountries() {
      if (CountryDialCodes.defaultCountries.isEmpty()) {
         // Only entry of the default list, so findDefaultCountryIndex and getDefaultCountries see
         // just United States.
         CountryDialCodes.defaultCountries.add(new CountryCode("United States", "1", "us"));
      }
      if (CountryDialCodes.countries.isEmpty()) {
         // The first entry is also where index 0 from getCountryIndex points when nothing matched
         // or a lookup failed.
         CountryDialCodes.countries.add(new CountryCode("Afghanistan", "93", "af"));
         CountryDialCodes.countries.add(new CountryCode("\u00c5land Islands", "358", "ax"));
         CountryDialCodes.countries.add(new CountryCode("Albania", "355", "al"));
         CountryDialCodes.countries.add(new CountryCode("Algeria", "213", "dz"));
         // First entry with dial code "1", so stripCountryCode matches it for every "+1" number
         // before later "1" entries such as Canada or United States are reached.
         CountryDialCodes.countries.add(new CountryCode("American Samoa", "1", "as"));
         CountryDialCodes.countries.add(new CountryCode("Andorra", "376", "ad"));
         CountryDialCodes.countries.add(new CountryCode("Angola", "244", "ao"));
         CountryDialCodes.countries.add(new CountryCode("Anguilla", "1", "ai"));
         CountryDialCodes.countries.add(new CountryCode("Antigua and Barbuda", "1", "ag"));
         CountryDialCodes.countries.add(new CountryCode("Argentina", "54", "ar"));
         CountryDialCodes.countries.add(new CountryCode("Armenia", "374", "am"));
         CountryDialCodes.countries.add(new CountryCode("Aruba", "297", "aw"));
         CountryDialCodes.countries.add(new CountryCode("Ascension", "247", "ac"));
         CountryDialCodes.countries.add(new CountryCode("Australia", "61", "au"));
         CountryDialCodes.countries.add(new CountryCode("Austria", "43", "at"));
         CountryDialCodes.countries.add(new CountryCode("Azerbaijan", "994", "az"));
         CountryDialCodes.countries.add(new CountryCode("Bahamas", "1", "bs"));
         CountryDialCodes.countries.add(new CountryCode("Bahrain", "973", "bh"));
         CountryDialCodes.countries.add(new CountryCode("Bangladesh", "880", "bd"));
         CountryDialCodes.countries.add(new CountryCode("Barbados", "1", "bb"));
         CountryDialCodes.countries.add(new CountryCode("Belarus", "375", "by"));
         CountryDialCodes.countries.add(new CountryCode("Belgium", "32", "be"));
         CountryDialCodes.countries.add(new CountryCode("Belize", "501", "bz"));
         CountryDialCodes.countries.add(new CountryCode("Benin", "229", "bj"));
         CountryDialCodes.countries.add(new CountryCode("Bermuda", "1", "bm"));
         CountryDialCodes.countries.add(new CountryCode("Bhutan", "975", "bt"));
         CountryDialCodes.countries.add(new CountryCode("Bolivia", "591", "bo"));
         CountryDialCodes.countries.add(new CountryCode("Bonaire", "599", "bq"));
         CountryDialCodes.countries.add(new CountryCode("Bosnia and Herzegovina", "387", "ba"));
         CountryDialCodes.countries.add(new CountryCode("Botswana", "267", "bw"));
         CountryDialCodes.countries.add(new CountryCode("Brazil", "55", "br"));
         CountryDialCodes.countries.add(new CountryCode("British Indian Ocean Territory", "246", "io"));
         CountryDialCodes.countries.add(new CountryCode("Brunei Darussalam", "673", "bn"));
         CountryDialCodes.countries.add(new CountryCode("Bulgaria", "359", "bg"));
         CountryDialCodes.countries.add(new CountryCode("Burkina Faso", "226", "bf"));
         CountryDialCodes.countries.add(new CountryCode("Burundi", "257", "bi"));
         CountryDialCodes.countries.add(new CountryCode("Cambodia", "855", "kh"));
         CountryDialCodes.countries.add(new CountryCode("Cameroon", "237", "cm"));
         CountryDialCodes.countries.add(new CountryCode("Canada", "1", "ca"));
         CountryDialCodes.countries.add(new CountryCode("Cape Verde", "238", "cv"));
         CountryDialCodes.countries.add(new CountryCode("Cayman Islands", "1", "ky"));
         CountryDialCodes.countries.add(new CountryCode("Central African Republic", "236", "cf"));
         CountryDialCodes.countries.add(new CountryCode("Chad", "235", "td"));
         CountryDialCodes.countries.add(new CountryCode("Chile", "56", "cl"));
         CountryDialCodes.countries.add(new CountryCode("China", "86", "cn"));
         CountryDialCodes.countries.add(new CountryCode("Christmas Island", "61", "cx"));
         CountryDialCodes.countries.add(new CountryCode("Cocos (Keeling) Islands", "61", "cc"));
         CountryDialCodes.countries.add(new CountryCode("Colombia", "57", "co"));
         CountryDialCodes.countries.add(new CountryCode("Comoros", "269", "km"));
         CountryDialCodes.countries.add(new CountryCode("Congo (Brazzaville)", "242", "cg"));
         CountryDialCodes.countries.add(new CountryCode("Congo, The Democratic Republic of the (Zaire)", "243", "cd"));
         CountryDialCodes.countries.add(new CountryCode("Cook Islands", "682", "ck"));
         CountryDialCodes.countries.add(new CountryCode("Costa Rica", "506", "cr"));
         CountryDialCodes.countries.add(new CountryCode("C\u00f4te d'Ivoire", "225", "ci"));
         CountryDialCodes.countries.add(new CountryCode("Croatia", "385", "hr"));
         CountryDialCodes.countries.add(new CountryCode("Cuba", "53", "cu"));
         CountryDialCodes.countries.add(new CountryCode("Cura\u00e7ao", "599", "cw"));
         CountryDialCodes.countries.add(new CountryCode("Cyprus", "357", "cy"));
         CountryDialCodes.countries.add(new CountryCode("Czech Republic", "420", "cz"));
         CountryDialCodes.countries.add(new CountryCode("Denmark", "45", "dk"));
         CountryDialCodes.countries.add(new CountryCode("Djibouti", "253", "dj"));
         CountryDialCodes.countries.add(new CountryCode("Dominica", "1", "dm"));
         CountryDialCodes.countries.add(new CountryCode("Dominican Republic", "1", "do"));
         CountryDialCodes.countries.add(new CountryCode("East Timor", "670", "tl"));
         CountryDialCodes.countries.add(new CountryCode("Ecuador", "593", "ec"));
         CountryDialCodes.countries.add(new CountryCode("Egypt", "20", "eg"));
         CountryDialCodes.countries.add(new CountryCode("El Salvador", "503", "sv"));
         CountryDialCodes.countries.add(new CountryCode("Equatorial Guinea", "240", "gq"));
         CountryDialCodes.countries.add(new CountryCode("Eritrea", "291", "er"));
         CountryDialCodes.countries.add(new CountryCode("Estonia", "372", "ee"));
         CountryDialCodes.countries.add(new CountryCode("Ethiopia", "251", "et"));
         CountryDialCodes.countries.add(new CountryCode("Falkland Islands (Malvinas)", "500", "fk"));
         CountryDialCodes.countries.add(new CountryCode("Faroe Islands", "298", "fo"));
         CountryDialCodes.countries.add(new CountryCode("Fiji", "679", "fj"));
         CountryDialCodes.countries.add(new CountryCode("Finland", "358", "fi"));
         CountryDialCodes.countries.add(new CountryCode("France", "33", "fr"));
         CountryDialCodes.countries.add(new CountryCode("French Guiana", "594", "gf"));
         CountryDialCodes.countries.add(new CountryCode("French Polynesia", "689", "pf"));
         CountryDialCodes.countries.add(new CountryCode("Gabon", "241", "ga"));
         CountryDialCodes.countries.add(new CountryCode("Gambia", "220", "gm"));
         CountryDialCodes.countries.add(new CountryCode("Georgia", "995", "ge"));
         CountryDialCodes.countries.add(new CountryCode("Germany", "49", "de"));
         CountryDialCodes.countries.add(new CountryCode("Ghana", "233", "gh"));
         CountryDialCodes.countries.add(new CountryCode("Gibraltar", "350", "gi"));
         CountryDialCodes.countries.add(new CountryCode("Greece", "30", "gr"));
         CountryDialCodes.countries.add(new CountryCode("Greenland", "299", "gl"));
         CountryDialCodes.countries.add(new CountryCode("Grenada", "1", "gd"));
         CountryDialCodes.countries.add(new CountryCode("Guadeloupe", "590", "gp"));
         CountryDialCodes.countries.add(new CountryCode("Guam", "1", "gu"));
         CountryDialCodes.countries.add(new CountryCode("Guatemala", "502", "gt"));
         CountryDialCodes.countries.add(new CountryCode("Guernsey", "44", "gg"));
         CountryDialCodes.countries.add(new CountryCode("Guinea", "224", "gn"));
         CountryDialCodes.countries.add(new CountryCode("Guinea-Bissau", "245", "gw"));
         CountryDialCodes.countries.add(new CountryCode("Guyana", "592", "gy"));
         CountryDialCodes.countries.add(new CountryCode("Haiti", "509", "ht"));
         CountryDialCodes.countries.add(new CountryCode("Honduras", "504", "hn"));
         CountryDialCodes.countries.add(new CountryCode("Hong Kong", "852", "hk"));
         CountryDialCodes.countries.add(new CountryCode("Hungary", "36", "hu"));
         CountryDialCodes.countries.add(new CountryCode("Iceland", "354", "is"));
         CountryDialCodes.countries.add(new CountryCode("India", "91", "in"));
         CountryDialCodes.countries.add(new CountryCode("Indonesia", "62", "id"));
         CountryDialCodes.countries.add(new CountryCode("Iran", "98", "ir"));
         CountryDialCodes.countries.add(new CountryCode("Iraq", "964", "iq"));
         CountryDialCodes.countries.add(new CountryCode("Ireland", "353", "ie"));
         CountryDialCodes.countries.add(new CountryCode("Isle of Man", "44", "im"));
         CountryDialCodes.countries.add(new CountryCode("Israel", "972", "il"));
         CountryDialCodes.countries.add(new CountryCode("Italy", "39", "it"));
         CountryDialCodes.countries.add(new CountryCode("Jamaica", "1", "jm"));
         CountryDialCodes.countries.add(new CountryCode("Japan", "81", "jp"));
         CountryDialCodes.countries.add(new CountryCode("Jersey", "44", "je"));
         CountryDialCodes.countries.add(new CountryCode("Jordan", "962", "jo"));
         CountryDialCodes.countries.add(new CountryCode("Kazakhstan", "7", "kz"));
         CountryDialCodes.countries.add(new CountryCode("Kenya", "254", "ke"));
         CountryDialCodes.countries.add(new CountryCode("Kiribati", "686", "ki"));
         CountryDialCodes.countries.add(new CountryCode("North Korea", "850", "kp"));
         CountryDialCodes.countries.add(new CountryCode("South Korea", "82", "kr"));
         CountryDialCodes.countries.add(new CountryCode("Kuwait", "965", "kw"));
         CountryDialCodes.countries.add(new CountryCode("Kyrgyzstan", "996", "kg"));
         CountryDialCodes.countries.add(new CountryCode("Laos", "856", "la"));
         CountryDialCodes.countries.add(new CountryCode("Latvia", "371", "lv"));
         CountryDialCodes.countries.add(new CountryCode("Lebanon", "961", "lb"));
         CountryDialCodes.countries.add(new CountryCode("Lesotho", "266", "ls"));
         CountryDialCodes.countries.add(new CountryCode("Liberia", "231", "lr"));
         CountryDialCodes.countries.add(new CountryCode("Libya", "218", "ly"));
         CountryDialCodes.countries.add(new CountryCode("Liechtenstein", "423", "li"));
         CountryDialCodes.countries.add(new CountryCode("Lithuania", "370", "lt"));
         CountryDialCodes.countries.add(new CountryCode("Luxembourg", "352", "lu"));
         CountryDialCodes.countries.add(new CountryCode("Macau", "853", "mo"));
         CountryDialCodes.countries.add(new CountryCode("Macedonia", "389", "mk"));
         CountryDialCodes.countries.add(new CountryCode("Madagascar", "261", "mg"));
         CountryDialCodes.countries.add(new CountryCode("Malawi", "265", "mw"));
         CountryDialCodes.countries.add(new CountryCode("Malaysia", "60", "my"));
         CountryDialCodes.countries.add(new CountryCode("Maldives", "960", "mv"));
         CountryDialCodes.countries.add(new CountryCode("Mali", "223", "ml"));
         CountryDialCodes.countries.add(new CountryCode("Malta", "356", "mt"));
         CountryDialCodes.countries.add(new CountryCode("Marshall Islands", "692", "mh"));
         CountryDialCodes.countries.add(new CountryCode("Martinique", "596", "mq"));
         CountryDialCodes.countries.add(new CountryCode("Mauritania", "222", "mr"));
         CountryDialCodes.countries.add(new CountryCode("Mauritius", "230", "mu"));
         CountryDialCodes.countries.add(new CountryCode("Mayotte", "262", "yt"));
         CountryDialCodes.countries.add(new CountryCode("Mexico", "52", "mx"));
         CountryDialCodes.countries.add(new CountryCode("Micronesia, Federated States of", "691", "fm"));
         CountryDialCodes.countries.add(new CountryCode("Moldova", "373", "md"));
         CountryDialCodes.countries.add(new CountryCode("Monaco", "377", "mc"));
         CountryDialCodes.countries.add(new CountryCode("Mongolia", "976", "mn"));
         CountryDialCodes.countries.add(new CountryCode("Montenegro", "382", "me"));
         CountryDialCodes.countries.add(new CountryCode("Montserrat", "1", "ms"));
         CountryDialCodes.countries.add(new CountryCode("Morocco", "212", "ma"));
         CountryDialCodes.countries.add(new CountryCode("Mozambique", "258", "mz"));
         CountryDialCodes.countries.add(new CountryCode("Myanmar", "95", "mm"));
         CountryDialCodes.countries.add(new CountryCode("Namibia", "264", "na"));
         CountryDialCodes.countries.add(new CountryCode("Nauru", "674", "nr"));
         CountryDialCodes.countries.add(new CountryCode("Nepal", "977", "np"));
         CountryDialCodes.countries.add(new CountryCode("Netherlands", "31", "nl"));
         CountryDialCodes.countries.add(new CountryCode("Netherlands Antilles", "599", "an"));
         CountryDialCodes.countries.add(new CountryCode("New Caledonia", "687", "nc"));
         CountryDialCodes.countries.add(new CountryCode("New Zealand", "64", "nz"));
         CountryDialCodes.countries.add(new CountryCode("Nicaragua", "505", "ni"));
         CountryDialCodes.countries.add(new CountryCode("Niger", "227", "ne"));
         CountryDialCodes.countries.add(new CountryCode("Nigeria", "234", "ng"));
         CountryDialCodes.countries.add(new CountryCode("Niue", "683", "nu"));
         CountryDialCodes.countries.add(new CountryCode("Norfolk Island", "672", "nf"));
         CountryDialCodes.countries.add(new CountryCode("Northern Mariana Islands", "1", "mp"));
         CountryDialCodes.countries.add(new CountryCode("Norway", "47", "no"));
         CountryDialCodes.countries.add(new CountryCode("Oman", "968", "om"));
         CountryDialCodes.countries.add(new CountryCode("Pakistan", "92", "pk"));
         CountryDialCodes.countries.add(new CountryCode("Palau", "680", "pw"));
         CountryDialCodes.countries.add(new CountryCode("Palestinian territories", "970", "ps"));
         CountryDialCodes.countries.add(new CountryCode("Panama", "507", "pa"));
         CountryDialCodes.countries.add(new CountryCode("Papua New Guinea", "675", "pg"));
         CountryDialCodes.countries.add(new CountryCode("Paraguay", "595", "py"));
         CountryDialCodes.countries.add(new CountryCode("Peru", "51", "pe"));
         CountryDialCodes.countries.add(new CountryCode("Philippines", "63", "ph"));
         CountryDialCodes.countries.add(new CountryCode("Poland", "48", "pl"));
         CountryDialCodes.countries.add(new CountryCode("Portugal", "351", "pt"));
         CountryDialCodes.countries.add(new CountryCode("Puerto Rico", "1", "pr"));
         CountryDialCodes.countries.add(new CountryCode("Qatar", "974", "qa"));
         CountryDialCodes.countries.add(new CountryCode("R\u00e9union", "262", "re"));
         CountryDialCodes.countries.add(new CountryCode("Romania", "40", "ro"));
         CountryDialCodes.countries.add(new CountryCode("Russia", "7", "ru"));
         CountryDialCodes.countries.add(new CountryCode("Rwanda", "250", "rw"));
         CountryDialCodes.countries.add(new CountryCode("Saint Barth\u00e9lemy", "590", "bl"));
         CountryDialCodes.countries.add(new CountryCode("Saint Helena, Ascension and Tristan da Cunha", "290", "sh"));
         CountryDialCodes.countries.add(new CountryCode("Saint Kitts and Nevis", "1", "kn"));
         CountryDialCodes.countries.add(new CountryCode("Saint Lucia", "1", "lc"));
         CountryDialCodes.countries.add(new CountryCode("Saint Martin (French)", "590", "mf"));
         CountryDialCodes.countries.add(new CountryCode("Saint Pierre and Miquelon", "508", "pm"));
         CountryDialCodes.countries.add(new CountryCode("Saint Vincent and the Grenadines", "1", "vc"));
         CountryDialCodes.countries.add(new CountryCode("Samoa", "685", "ws"));
         CountryDialCodes.countries.add(new CountryCode("San Marino", "378", "sm"));
         CountryDialCodes.countries.add(new CountryCode("S\u00e3o Tom\u00e9 and Pr\u00edncipe", "239", "st"));
         CountryDialCodes.countries.add(new CountryCode("Saudi Arabia", "966", "sa"));
         CountryDialCodes.countries.add(new CountryCode("Senegal", "221", "sn"));
         CountryDialCodes.countries.add(new CountryCode("Serbia", "381", "rs"));
         CountryDialCodes.countries.add(new CountryCode("Seychelles", "248", "sc"));
         CountryDialCodes.countries.add(new CountryCode("Sierra Leone", "232", "sl"));
         CountryDialCodes.countries.add(new CountryCode("Singapore", "65", "sg"));
         CountryDialCodes.countries.add(new CountryCode("Sint Maarten (Dutch)", "599", "sx"));
         CountryDialCodes.countries.add(new CountryCode("Slovakia", "421", "sk"));
         CountryDialCodes.countries.add(new CountryCode("Slovenia", "386", "si"));
         CountryDialCodes.countries.add(new CountryCode("Solomon Islands", "677", "sb"));
         CountryDialCodes.countries.add(new CountryCode("Somalia", "252", "so"));
         CountryDialCodes.countries.add(new CountryCode("South Africa", "27", "za"));
         CountryDialCodes.countries.add(new CountryCode("South Georgia and the South Sandwich Islands", "500", "gs"));
         CountryDialCodes.countries.add(new CountryCode("Spain", "34", "es"));
         CountryDialCodes.countries.add(new CountryCode("Sri Lanka", "94", "lk"));
         CountryDialCodes.countries.add(new CountryCode("Sudan", "249", "sd"));
         CountryDialCodes.countries.add(new CountryCode("Suriname", "597", "sr"));
         CountryDialCodes.countries.add(new CountryCode("Svalbard and Jan Mayen", "47", "sj"));
         CountryDialCodes.countries.add(new CountryCode("Swaziland", "268", "sz"));
         CountryDialCodes.countries.add(new CountryCode("Sweden", "46", "se"));
         CountryDialCodes.countries.add(new CountryCode("Switzerland", "41", "ch"));
         CountryDialCodes.countries.add(new CountryCode("Syria", "963", "sy"));
         CountryDialCodes.countries.add(new CountryCode("Taiwan", "886", "tw"));
         CountryDialCodes.countries.add(new CountryCode("Tajikistan", "992", "tj"));
         CountryDialCodes.countries.add(new CountryCode("Tanzania", "255", "tz"));
         CountryDialCodes.countries.add(new CountryCode("Thailand", "66", "th"));
         CountryDialCodes.countries.add(new CountryCode("Togo", "228", "tg"));
         CountryDialCodes.countries.add(new CountryCode("Tokelau", "690", "tk"));
         CountryDialCodes.countries.add(new CountryCode("Tonga", "676", "to"));
         CountryDialCodes.countries.add(new CountryCode("Trinidad and Tobago", "1", "tt"));
         CountryDialCodes.countries.add(new CountryCode("Tunisia", "216", "tn"));
         CountryDialCodes.countries.add(new CountryCode("Turkey", "90", "tr"));
         CountryDialCodes.countries.add(new CountryCode("Turkmenistan", "993", "tm"));
         CountryDialCodes.countries.add(new CountryCode("Turks and Caicos Islands", "1", "tc"));
         CountryDialCodes.countries.add(new CountryCode("Tuvalu", "688", "tv"));
         CountryDialCodes.countries.add(new CountryCode("Uganda", "256", "ug"));
         CountryDialCodes.countries.add(new CountryCode("Ukraine", "380", "ua"));
         CountryDialCodes.countries.add(new CountryCode("United Arab Emirates", "971", "ae"));
         CountryDialCodes.countries.add(new CountryCode("United Kingdom", "44", "gb"));
         // Entry found by getDialPrefix and getCountryIndex when getCountryCode falls back to
         // "us", giving the prefix "+1".
         CountryDialCodes.countries.add(new CountryCode("United States", "1", "us"));
         CountryDialCodes.countries.add(new CountryCode("Uruguay", "598", "uy"));
         CountryDialCodes.countries.add(new CountryCode("Uzbekistan", "998", "uz"));
         CountryDialCodes.countries.add(new CountryCode("Vanuatu", "678", "vu"));
         CountryDialCodes.countries.add(new CountryCode("Venezuela", "58", "ve"));
         CountryDialCodes.countries.add(new CountryCode("Vatican City State (Holy See)", "39", "va"));
         CountryDialCodes.countries.add(new CountryCode("Vietnam", "84", "vn"));
         CountryDialCodes.countries.add(new CountryCode("Virgin Islands, British", "1", "vg"));
         CountryDialCodes.countries.add(new CountryCode("Virgin Islands, US", "1", "vi"));
         CountryDialCodes.countries.add(new CountryCode("Wallis and Futuna", "681", "wf"));
         CountryDialCodes.countries.add(new CountryCode("Yemen", "967", "ye"));
         CountryDialCodes.countries.add(new CountryCode("Zambia", "260", "zm"));
         CountryDialCodes.countries.add(new CountryCode("Zimbabwe", "263", "zw"));
      }
   }
   
   /**
    * One table row; the fields are public and mutable, and the raw Vector stores rows as plain
    * objects, so callers cast elements back to CountryCode.
    */
   public static class CountryCode
   {
      public String countryName;
      public String dialCode;
      public String isoCode;
      
      public CountryCode(final String countryName, final String dialCode, final String isoCode) {
         this.countryName = countryName;
         this.dialCode = dialCode;
         this.isoCode = isoCode;
      }
      
      public String getIsoCode() {
         return this.isoCode;
      }
      
      @Override
      public String toString() {
         // Display form built from the stored fields on each call, for example "+44 (United
         // Kingdom)".
         return "+" + this.dialCode + " (" + this.countryName + ")";
      }
   }
}
