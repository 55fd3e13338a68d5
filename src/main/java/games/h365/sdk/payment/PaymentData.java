/*
 * Field names become the JSON keys of the payment request, such as orderId and callbackUrl, with
 * item nested as an object.
 */
package games.h365.sdk.payment;

/**
 * One order for PlatformAPI.createPayment, serialised with Gson.
 */
public class PaymentData {
    private String orderId;
    private String callbackUrl;
    private String customData;
    private PaymentItem item;

    public PaymentData(String orderId, String callbackUrl, String customData, PaymentItem item) {
        this.orderId = orderId;
        this.callbackUrl = callbackUrl;
        this.customData = customData;
        this.item = item;
    }
}
