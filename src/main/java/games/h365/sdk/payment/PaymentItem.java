/*
 * One line of an order; price is a double, so it serialises as a JSON number such as 14.0, and
 * quantity as an integer.
 */
package games.h365.sdk.payment;

public class PaymentItem {
    private String id;
    private String name;
    private double price;
    private int quantity;
    private String imageUrl;
    private String description;

    public PaymentItem(String id, String name, double price, int quantity, String imageUrl, String description) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.quantity = quantity;
        this.imageUrl = imageUrl;
        this.description = description;
    }
}
