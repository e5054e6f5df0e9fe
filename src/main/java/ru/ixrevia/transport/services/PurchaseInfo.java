/*
 * A purchase that is also a Service. Its name is the store service it came from, and it holds the
 * product, the order id and the token.
 */
package ru.ixrevia.transport.services;

/**
 * A purchase made through a store's services: the product, the order and its token.
 */
public class PurchaseInfo implements Service {
    private final String service;
    private final String inAppPurchase;
    private final String orderId;
    private final String token;

    public PurchaseInfo(String service, String inAppPurchase, String orderId, String token) {
        this.service = service;
        this.inAppPurchase = inAppPurchase;
        this.orderId = orderId;
        this.token = token;
    }

    @Override
    public String getName() {
        return service;
    }

    public String getInAppPurchase() {
        return inAppPurchase;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }
}
