/*
 * Answers the billing library's Binder calls in onTransact. That method answers the descriptor
 * query, checks the interface on every other call, reads each call's arguments off the parcel and
 * hands off to skuDetails, buyIntent, purchases or consume. Those methods work on the in-memory
 * catalogue and owned maps under this object's lock. install must run before the app binds the
 * service, so that Robolectric hands out this instance.
 */
package com.belravo.trillian.stubs;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for Google Play's in-app billing service (the com.android.vending service bound with
 * com.android.vending.billing.InAppBillingService.BIND), which the real billing library
 * (com.android.billingclient:billing 5.1.0) talks to over Binder. The library itself runs unchanged.
 *
 * It keeps a product catalogue and the purchases of this device in memory and answers the
 * library's calls from them: billing supported, product details for the ids asked, the purchases
 * owned, consuming a purchase. No payment can be made here: every buy request is answered with an
 * error, so a purchase made through the app ends unpaid. Only a test's own call to
 * {@link #addOwnedPurchase} puts a purchase in place.
 *
 * {@link #install(Context)} registers the service with Robolectric's package manager and binds it.
 */
public final class PlayBillingService extends Binder {

	public static final String PACKAGE = "com.android.vending";
	public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

	// Transaction codes of the IInAppBillingService interface.
	static final int IS_BILLING_SUPPORTED = 1;
	static final int GET_SKU_DETAILS = 2;
	static final int GET_BUY_INTENT = 3;
	static final int GET_PURCHASES = 4;
	static final int CONSUME_PURCHASE = 5;
	static final int GET_BUY_INTENT_EXTRA_PARAMS = 8;
	static final int GET_PURCHASE_HISTORY = 9;
	static final int IS_BILLING_SUPPORTED_EXTRA_PARAMS = 10;
	static final int GET_PURCHASES_EXTRA_PARAMS = 11;
	static final int CONSUME_PURCHASE_EXTRA_PARAMS = 12;
	static final int GET_SKU_DETAILS_EXTRA_PARAMS = 901;
	static final int ACKNOWLEDGE_PURCHASE_EXTRA_PARAMS = 902;

	static final int OK = 0;
	static final int ERROR = 6;
	static final int ITEM_NOT_OWNED = 8;

	private static final class Product {
		final String id, type, title, description, currency;
		final long priceMicros;
		final String billingPeriod;

		Product(String id, String type, String title, String description, long priceMicros, String currency, String billingPeriod) {
			this.id = id; this.type = type; this.title = title; this.description = description;
			this.priceMicros = priceMicros; this.currency = currency; this.billingPeriod = billingPeriod;
		}

		String formattedPrice() {
			// For 2990000 micros this gives "USD 2.99": the currency code, then the amount to two
			// places. Play instead returns a locale-formatted price such as "$2.99".
			return String.format(java.util.Locale.US, "%s %.2f", currency, priceMicros / 1000000.0);
		}
	}

	private static final class OwnedPurchase {
		final String productId, type, token, json;

		OwnedPurchase(String productId, String type, String token, String json) {
			this.productId = productId; this.type = type; this.token = token; this.json = json;
		}
	}

	private final Map<String, Product> catalogue = new LinkedHashMap<>();
	private final Map<String, OwnedPurchase> owned = new LinkedHashMap<>();
	private int nextOrder = 1;

	public PlayBillingService() {
		// The products the app asks for: one-time month and year passes, and two subscriptions.
		addProduct("com.belravo.trillianpro.month", "inapp", "Pro, one month", "Pro features for one month", 2990000L, "USD", null);
		addProduct("com.belravo.trillianpro.year", "inapp", "Pro, one year", "Pro features for one year", 29990000L, "USD", null);
		addProduct("com.belravo.trillianpro.monthly", "subs", "Pro monthly", "Pro features, renewed every month", 2990000L, "USD", "P1M");
		addProduct("com.belravo.trillianpro.yearly2", "subs", "Pro yearly", "Pro features, renewed every year", 29990000L, "USD", "P1Y");
	}

	/** Registers the service in Robolectric's package manager and answers bindService with it. */
	public static PlayBillingService install(Context context) {
		PlayBillingService service = new PlayBillingService();
		ComponentName component = new ComponentName(PACKAGE, PACKAGE + ".billing.InAppBillingService");
		Shadows.shadowOf(context.getPackageManager()).addServiceIfNotPresent(component);
		Shadows.shadowOf(context.getPackageManager()).addIntentFilterForService(component, new IntentFilter(ACTION));
		Shadows.shadowOf((android.app.Application) context.getApplicationContext()).setComponentNameAndServiceForBindService(component, service);
		return service;
	}

	public synchronized void addProduct(String id, String type, String title, String description, long priceMicros, String currency, String billingPeriod) {
		catalogue.put(id, new Product(id, type, title, description, priceMicros, currency, billingPeriod));
	}

	/**
	 * Puts a purchased product on this device, as if it had been paid for elsewhere. For tests
	 * only: nothing in the app can reach this.
	 */
	public synchronized String addOwnedPurchase(String productId, String packageName) {
		Product product = catalogue.get(productId);
		if (product == null) {
			throw new IllegalArgumentException("unknown product " + productId);
		}
		int order = nextOrder++;
		String token = "token-" + productId + "-" + order;
		try {
			JSONObject json = new JSONObject();
			json.put("orderId", "GPA.0000-" + order);
			json.put("packageName", packageName);
			json.put("productId", productId);
			json.put("purchaseTime", System.currentTimeMillis());
			json.put("purchaseState", 0);
			json.put("purchaseToken", token);
			json.put("quantity", 1);
			json.put("acknowledged", false);
			owned.put(token, new OwnedPurchase(productId, product.type, token, json.toString()));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return token;
	}

	public synchronized int ownedCount() {
		return owned.size();
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		if (code == INTERFACE_TRANSACTION) {
			reply.writeString(DESCRIPTOR);
			return true;
		}
		data.enforceInterface(DESCRIPTOR);
		switch (code) {
			case IS_BILLING_SUPPORTED: {
				data.readInt();
				data.readString();
				String type = data.readString();
				reply.writeNoException();
				reply.writeInt(isKnownType(type) ? OK : ERROR);
				return true;
			}
			case IS_BILLING_SUPPORTED_EXTRA_PARAMS: {
				data.readInt();
				data.readString();
				String type = data.readString();
				readBundle(data);
				reply.writeNoException();
				reply.writeInt(isKnownType(type) ? OK : ERROR);
				return true;
			}
			case GET_SKU_DETAILS: {
				data.readInt();
				data.readString();
				String type = data.readString();
				Bundle skus = readBundle(data);
				writeBundle(reply, skuDetails(type, skus));
				return true;
			}
			case GET_SKU_DETAILS_EXTRA_PARAMS: {
				data.readInt();
				data.readString();
				String type = data.readString();
				Bundle skus = readBundle(data);
				readBundle(data);
				writeBundle(reply, skuDetails(type, skus));
				return true;
			}
			case GET_BUY_INTENT: {
				data.readInt();
				data.readString();
				String sku = data.readString();
				writeBundle(reply, buyIntent(sku));
				return true;
			}
			case GET_BUY_INTENT_EXTRA_PARAMS: {
				data.readInt();
				data.readString();
				String sku = data.readString();
				writeBundle(reply, buyIntent(sku));
				return true;
			}
			case GET_PURCHASES:
			case GET_PURCHASES_EXTRA_PARAMS: {
				data.readInt();
				data.readString();
				String type = data.readString();
				writeBundle(reply, purchases(type));
				return true;
			}
			case GET_PURCHASE_HISTORY: {
				data.readInt();
				data.readString();
				String type = data.readString();
				// This history is just the purchases owned now, so a consumed purchase drops out
				// of it, whereas Play's purchase history still lists it.
				writeBundle(reply, purchases(type));
				return true;
			}
			case CONSUME_PURCHASE: {
				data.readInt();
				data.readString();
				String token = data.readString();
				reply.writeNoException();
				reply.writeInt(consume(token));
				return true;
			}
			case CONSUME_PURCHASE_EXTRA_PARAMS: {
				data.readInt();
				data.readString();
				String token = data.readString();
				Bundle result = new Bundle();
				result.putInt("RESPONSE_CODE", consume(token));
				writeBundle(reply, result);
				return true;
			}
			case ACKNOWLEDGE_PURCHASE_EXTRA_PARAMS: {
				data.readInt();
				data.readString();
				String token = data.readString();
				Bundle result = new Bundle();
				// This only checks that the token is owned. The stored purchase JSON keeps
				// "acknowledged": false, unlike Play, which marks the purchase as acknowledged.
				synchronized (this) {
					result.putInt("RESPONSE_CODE", owned.containsKey(token) ? OK : ITEM_NOT_OWNED);
				}
				writeBundle(reply, result);
				return true;
			}
			default: {
				// A call this service does not offer: answered as an error.
				Bundle result = new Bundle();
				result.putInt("RESPONSE_CODE", ERROR);
				result.putString("DEBUG_MESSAGE", "Not offered by the billing service stand-in");
				writeBundle(reply, result);
				return true;
			}
		}
	}

	private static boolean isKnownType(String type) {
		return "inapp".equals(type) || "subs".equals(type);
	}

	private static Bundle readBundle(Parcel data) {
		return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
	}

	private static void writeBundle(Parcel reply, Bundle bundle) {
		reply.writeNoException();
		reply.writeInt(1);
		bundle.writeToParcel(reply, 0);
	}

	/** Details of the asked products of that type that the catalogue holds; unknown ids are left out. */
	private synchronized Bundle skuDetails(String type, Bundle skus) {
		Bundle result = new Bundle();
		ArrayList<String> asked = skus != null ? skus.getStringArrayList("ITEM_ID_LIST") : null;
		if (asked == null) {
			result.putInt("RESPONSE_CODE", ERROR);
			result.putString("DEBUG_MESSAGE", "ITEM_ID_LIST missing");
			return result;
		}
		ArrayList<String> details = new ArrayList<>();
		try {
			for (String id : asked) {
				Product p = catalogue.get(id);
				if (p == null || !p.type.equals(type)) {
					continue;
				}
				details.add(detailsJson(p).toString());
			}
		} catch (JSONException e) {
			result.putInt("RESPONSE_CODE", ERROR);
			result.putString("DEBUG_MESSAGE", e.toString());
			return result;
		}
		result.putInt("RESPONSE_CODE", OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	private static JSONObject detailsJson(Product p) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("productId", p.id);
		json.put("type", p.type);
		json.put("title", p.title);
		json.put("name", p.title);
		json.put("description", p.description);
		json.put("price", p.formattedPrice());
		json.put("price_amount_micros", p.priceMicros);
		json.put("price_currency_code", p.currency);
		if (p.billingPeriod != null) {
			json.put("subscriptionPeriod", p.billingPeriod);
			JSONObject phase = new JSONObject();
			phase.put("priceAmountMicros", p.priceMicros);
			phase.put("priceCurrencyCode", p.currency);
			phase.put("formattedPrice", p.formattedPrice());
			phase.put("billingPeriod", p.billingPeriod);
			phase.put("recurrenceMode", 1);
			phase.put("billingCycleCount", 0);
			JSONObject offer = new JSONObject();
			offer.put("offerIdToken", "offer-" + p.id);
			offer.put("basePlanId", p.id);
			offer.put("pricingPhases", new JSONArray().put(phase));
			offer.put("offerTags", new JSONArray());
			json.put("subscriptionOfferDetails", new JSONArray().put(offer));
		} else {
			JSONObject oneTime = new JSONObject();
			oneTime.put("priceAmountMicros", p.priceMicros);
			oneTime.put("priceCurrencyCode", p.currency);
			oneTime.put("formattedPrice", p.formattedPrice());
			json.put("oneTimePurchaseOfferDetails", oneTime);
		}
		return json;
	}

	/** No payment can be taken here, so every buy request ends without a purchase. */
	private synchronized Bundle buyIntent(String sku) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", ERROR);
		result.putString("DEBUG_MESSAGE", catalogue.containsKey(sku)
				? "No payment method: the billing service stand-in takes no payments"
				: "Unknown product " + sku);
		return result;
	}

	private synchronized Bundle purchases(String type) {
		ArrayList<String> items = new ArrayList<>();
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		for (OwnedPurchase p : owned.values()) {
			if (p.type.equals(type)) {
				items.add(p.productId);
				data.add(p.json);
				// Each purchase gets an empty signature, where Play signs every purchase's data.
				signatures.add("");
			}
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	private synchronized int consume(String token) {
		return owned.remove(token) != null ? OK : ITEM_NOT_OWNED;
	}
}
