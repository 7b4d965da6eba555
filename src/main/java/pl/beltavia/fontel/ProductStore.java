/*
 * Wraps the Google Play Billing client for buying and checking in-app products and subscriptions.
 * connect creates the BillingClient and reports setup, failure or disconnection on the main
 * thread, and the query and buy methods need that connected client. buy stores its
 * PurchaseListener in pendingListener, fetches details for the requested item and launches the
 * billing flow. The result arrives through purchasesUpdatedListener, which acknowledges and
 * matches purchases before notifying that listener. checkPurchases uses its own short-lived
 * instance, whose connection the acquire and release counter keeps open until every outstanding
 * request has answered.
 */
package pl.beltavia.fontel;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

import billing.AcknowledgePurchaseParams;
import billing.AcknowledgePurchaseResponseListener;
import billing.BillingClientStateListener;
import billing.PurchasesResponseListener;
import billing.PurchasesUpdatedListener;
import billing.SkuDetailsResponseListener;

public class ProductStore {
    private BillingClient billingClient;


    // 1 = in-app product, 2 = subscription
    private static String skuTypeFor(int skuType)
    {
        switch (skuType) {
            case 1:
                return "inapp";
            case 2:
                return "subs";
            default:
                return "";
        }
    }


    /**
     * Number of billing requests still awaiting a callback; acquire raises it, and release
     * disconnects when it drops back to zero.
     */
    int activeRequests = 0;

    /**
     * Set by buy and cleared once a matching purchase has been reported, so one buy gets
     * onPurchased at most once.
     */
    private PurchaseListener pendingListener = null;

    interface ConnectionListener {
        void onError(BillingResult billingResult);

        void onConnected();

        void onDisconnected();
    }


    interface PurchaseListener {
        void onError(BillingResult billingResult);

        void onPurchased(Purchase purchase);
    }

    interface PurchasesListener {
        void onError(BillingResult billingResult);

        void onPurchases(List<Purchase> purchases);
    }

    interface SkuDetailsListener {
        void onError(BillingResult billingResult);

        void onSkuDetails(SkuDetails skuDetails);
    }


    /**
     * Receives purchase results from the client built in connect.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // A non-OK result or a null list goes straight to pendingListener.onError without
            // clearing it.
            if (billingResult.b() == BillingClient.BillingResponseCode.OK && purchases != null) {
                SyncLog.debug("ProductStore", "onPurchasesUpdated: skus: " + purchases.size());
                boolean premiumFound = false;
                for (Purchase purchase : purchases) {
                    SyncLog.debug("ProductStore", "onPurchasesUpdated: sku: " + purchase.f());
                    // Only purchases in the PURCHASED state whose a() value starts with "GPA." are
                    // acknowledged and matched; the rest are only logged.
                    if (purchase.c() != Purchase.PurchaseState.PURCHASED) {
                        SyncLog.error("ProductStore", "onPurchasesUpdated: purchase state is not PURCHASED: " + purchase.c() + ", sku: " + purchase.f());
                    } else if (purchase.a().startsWith("GPA.")) {
                        // Unacknowledged purchases are acknowledged here, and the response is only
                        // logged.
                        if (!purchase.g()) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.b()
                                            .setPurchaseToken(purchase.d())
                                            .a();
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                    SyncLog.debug("ProductStore", "AcknowledgePurchaseResponse: " + billingResult.b());
                                }
                            });
                        }
                        // The three checks are substring tests on f(). After the first match
                        // pendingListener is null, so later matches in the same batch only set
                        // premiumFound.
                        if (purchase.f().contains("premium_1m")) {
                            SyncLog.debug("ProductStore", "onPurchasesUpdated: SKU_PREMIUM_1M purchased! Order ID: " + purchase.a());
                            if (pendingListener != null) {
                                pendingListener.onPurchased(purchase);
                            }
                            premiumFound = true;
                            pendingListener = null;
                        }

                        if (purchase.f().contains("premium_1y")) {
                            SyncLog.debug("ProductStore", "onPurchasesUpdated: SKU_PREMIUM_1Y purchased! Order ID: " + purchase.a());
                            if (pendingListener != null) {
                                pendingListener.onPurchased(purchase);
                            }
                            premiumFound = true;
                            pendingListener = null;
                        }

                        if (purchase.f().contains("full_licence")) {
                            SyncLog.debug("ProductStore", "onPurchasesUpdated: full licence purchased! Order ID: " + purchase.a());
                            if (pendingListener != null) {
                                pendingListener.onPurchased(purchase);
                            }
                            premiumFound = true;
                            pendingListener = null;
                        }
                    } else {
                        SyncLog.error("ProductStore", "onPurchasesUpdated: purchase ID invalid! " + purchase.a());
                    }
                }

                // When no purchase matched any of the three names, pendingListener gets an error
                // built with response code 8 and stays set.
                if (!premiumFound) {
                    SyncLog.warn("ProductStore", "onPurchasesUpdated: Ok but no premium?");
                    if (pendingListener != null) {
                        pendingListener.onError(BillingResult.c().setResponseCode(8).a());
                    }
                }

            } else {
                SyncLog.error("ProductStore", "onPurchasesUpdated: error: " + billingResult.b());
                if (pendingListener != null) {
                    pendingListener.onError(billingResult);
                }
            }
        }
    };


    /**
     * Creates a throwaway ProductStore on which buy is never called, so purchase updates reaching
     * its purchasesUpdatedListener find no pendingListener to notify.
     */
    public static void checkPurchases(Context context, int skuType, PurchasesListener listener) {
        SyncLog.debug("ProductStore", "checkPurchases");

        ProductStore productStore = new ProductStore();

        productStore.connect(context, new ConnectionListener() {
            @Override
            public void onConnected() {
                // Holds the connection open for the query; the matching release is at the end of
                // the response handler.
                productStore.acquire();
                productStore.billingClient.queryPurchasesAsync(skuTypeFor(skuType), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
                            // subscriptions: acknowledge every purchase not acknowledged yet
                            if (skuType == 2) {
                                for (Purchase purchase : purchases) {
                                    if (!purchase.g() && (!purchase.g())) {
                                        if (productStore.billingClient != null) {
                                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                    AcknowledgePurchaseParams.b()
                                                            .setPurchaseToken(purchase.d())
                                                            .a();
                                            // Each acknowledgement takes its own reference.
                                            // Example with two unacknowledged subscriptions: the
                                            // count goes 1, 2, 3, and the release after the loop
                                            // brings it to 2. The connection then closes when the
                                            // second acknowledgement answers and the count reaches
                                            // 0.
                                            productStore.acquire();
                                            productStore.billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                                @Override
                                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                                    SyncLog.debug("ProductStore", "AcknowledgePurchaseResponse: " + billingResult.b());
                                                    productStore.release();
                                                }
                                            });
                                        }
                                    }
                                }
                            }

                            // Purchases are posted to the main thread, while the error branch
                            // below calls the listener directly.
                            ThreadUtils.runOnMainThread(() -> listener.onPurchases(purchases));
                        } else {
                            SyncLog.error("ProductStore", "checkPurchases: onQueryPurchasesResponse: failed: result: " + billingResult.b());
                            listener.onError(billingResult);
                        }

                        productStore.release();
                    }
                });
            }

            @Override
            public void onError(BillingResult billingResult) {
                SyncLog.error("ProductStore", "checkPurchases: onError: result: " + billingResult.b());
                listener.onError(billingResult);
                // After a failed setup or a disconnection the client is dropped directly rather
                // than through release.
                productStore.disconnect();
            }

            @Override
            public void onDisconnected() {
                SyncLog.error("ProductStore", "checkPurchases: onDisconnect");
                listener.onError(BillingResult.c().setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED).a());
                productStore.disconnect();
            }
        });
    }


    public void acquire() {
        activeRequests++;
    }


    /**
     * pendingListener is replaced before the details query, so an earlier unfinished buy no longer
     * receives the purchase result. skuType 1 queries in-app details and 2 queries subscription
     * details. Any other value starts no query and calls neither listener method.
     */
    public void buy(Activity activity, PurchaseListener listener, String sku, int skuType) {
        pendingListener = listener;
        SkuDetailsListener detailsListener = new SkuDetailsListener() {
            @Override
            public void onSkuDetails(SkuDetails skuDetails) {
                SyncLog.debug("ProductStore", "buy::getSkuDetails: : " + skuDetails.d());
                BillingFlowParams flowParams =
                        BillingFlowParams.a().setSkuDetails(skuDetails)
                                .a();
                // Reached on the main thread through the deliver methods; the purchase outcome
                // itself comes later through purchasesUpdatedListener.
                BillingResult billingResult = billingClient.launchBillingFlow(activity, flowParams);
                SyncLog.debug("ProductStore", "buy::getSkuDetails:launchBillingFlow: " + billingResult.b());
            }

            @Override
            public void onError(BillingResult billingResult) {
                SyncLog.error("ProductStore", "buy::getSkuDetails: error: " + billingResult.b());
                listener.onError(billingResult);
            }
        };
        switch (skuType) {
            case 1:
                getProductSkuDetails(detailsListener, sku);
                break;
            case 2:
                getSubscriptionSkuDetails(detailsListener, sku);
                break;
        }
    }


    /**
     * Each call replaces billingClient with a new client, and every setup callback is moved to the
     * main thread before the listener sees it.
     */
    public void connect(Context context, ConnectionListener listener) {
        billingClient =
                BillingClient.newBuilder(context)
                        .setListener(purchasesUpdatedListener)
                        .b()
                        .a();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
                    SyncLog.debug("ProductStore", "connect::onBillingSetupFinished: OK");
                    ThreadUtils.runOnMainThread(() -> notifyConnected(listener));
                } else {
                    SyncLog.error("ProductStore", "connect::onBillingSetupFinished: error: " + billingResult.a());
                    ThreadUtils.runOnMainThread(() -> notifyError(listener, billingResult));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                SyncLog.debug("ProductStore", "connect::onBillingServiceDisconnected");
                ThreadUtils.runOnMainThread(() -> notifyDisconnected(listener));
            }
        });
    }


    /**
     * Does nothing when already disconnected, so release and the connection error handlers can
     * both call it.
     */
    public void disconnect() {
        if (billingClient != null) {
            billingClient.b();
            billingClient = null;
        }
    }


    /**
     * Disconnects only when the count returns exactly to zero.
     */
    public void release() {
        activeRequests--;

        if (activeRequests == 0) {
            disconnect();
        }
    }


    public void getProductSkuDetails(SkuDetailsListener listener, String sku) {
        List<String> skuList = new ArrayList<>();
        skuList.add(sku);

        queryInAppSkuDetails(listener, skuList);
    }


    /**
     * Uses billingClient directly, so connect must have succeeded first; the answer is forwarded
     * on the main thread.
     */
    public void queryInAppSkuDetails(SkuDetailsListener listener, List<String> skuList) {
        SkuDetailsParams.Builder params = SkuDetailsParams.c();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(params.a(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        ThreadUtils.runOnMainThread(() -> deliverProductSkuDetails(billingResult, skuDetailsList, listener));
                    }
                });
    }


    /**
     * Both subscription names are queried, so the listener's onSkuDetails may fire twice, once per
     * name.
     */
    public void getPremiumSkuDetails(SkuDetailsListener listener) {
        List<String> skuList = new ArrayList<>();
        skuList.add("premium_1m");
        skuList.add("premium_1y");

        querySubscriptionSkuDetails(listener, skuList);
    }


    public void getSubscriptionSkuDetails(SkuDetailsListener listener, String sku) {
        List<String> skuList = new ArrayList<>();
        skuList.add(sku);

        querySubscriptionSkuDetails(listener, skuList);
    }


    /**
     * Same flow as queryInAppSkuDetails for the subscription type, with results filtered by
     * deliverSubscriptionSkuDetails.
     */
    public void querySubscriptionSkuDetails(SkuDetailsListener listener, List<String> skuList) {
        SkuDetailsParams.Builder params = SkuDetailsParams.c();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        billingClient.querySkuDetailsAsync(params.a(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        ThreadUtils.runOnMainThread(() -> deliverSubscriptionSkuDetails(billingResult, skuDetailsList, listener));
                    }
                });
    }


    /**
     * Passes on only the first entry whose d() equals "full_licence", whatever name was requested.
     * With an OK result and no such entry, the listener gets ITEM_UNAVAILABLE.
     */
    private static void deliverProductSkuDetails(BillingResult billingResult, List<SkuDetails> skuDetailsList, SkuDetailsListener listener) {
        if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
            boolean productFound = false;
            for (SkuDetails skuDetails : skuDetailsList) {
                SyncLog.debug("ProductStore", "getProductSkuDetails: sku: " + skuDetails.d());
                if (!productFound && skuDetails.d().equals("full_licence")) {
                    listener.onSkuDetails(skuDetails);
                    productFound = true;
                }
            }

            if (!productFound) {
                SyncLog.error("ProductStore", "getProductSkuDetails: no product to buy?");
                listener.onError(BillingResult.c().setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE).a());
            }
        } else {
            SyncLog.error("ProductStore", "getProductSkuDetails: failed: " + billingResult.b());
            listener.onError(billingResult);
        }
    }


    /**
     * Each of the two names is delivered at most once, and ITEM_UNAVAILABLE is reported only when
     * neither is found, so finding one of them is enough.
     */
    private static void deliverSubscriptionSkuDetails(BillingResult billingResult, List<SkuDetails> skuDetailsList, SkuDetailsListener listener) {
        if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
            boolean subscriptionFound1M = false;
            boolean subscriptionFound1Y = false;
            for (SkuDetails skuDetails : skuDetailsList) {
                SyncLog.debug("ProductStore", "getSubscriptionSkuDetails: sku: " + skuDetails.d());
                if (!subscriptionFound1M && skuDetails.d().equals("premium_1m")) {
                    listener.onSkuDetails(skuDetails);
                    subscriptionFound1M = true;
                }
                if (!subscriptionFound1Y && skuDetails.d().equals("premium_1y")) {
                    listener.onSkuDetails(skuDetails);
                    subscriptionFound1Y = true;
                }
            }

            if (!subscriptionFound1M && !subscriptionFound1Y) {
                SyncLog.error("ProductStore", "getSubscriptionSkuDetails: no subscription to buy?");
                listener.onError(BillingResult.c().setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE).a());
            }
        } else {
            SyncLog.error("ProductStore", "getSubscriptionSkuDetails: failed: " + billingResult.b());
            listener.onError(billingResult);
        }
    }


    /**
     * A disconnect between setup and this main-thread call leaves billingClient null and
     * suppresses onConnected.
     */
    private void notifyConnected(ConnectionListener listener) {
        if (billingClient != null) {
            listener.onConnected();
        }
    }


    private static void notifyError(ConnectionListener listener, BillingResult billingResult) {
        listener.onError(billingResult);
    }


    private static void notifyDisconnected(ConnectionListener listener) {
        listener.onDisconnected();
    }
}
