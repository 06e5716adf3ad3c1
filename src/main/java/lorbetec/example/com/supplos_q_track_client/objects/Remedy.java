/*
 * Immutable pair of a remedy type and its quantity, both set once in the constructor and only read
 * afterwards.
 */
package lorbetec.example.com.supplos_q_track_client.objects;

public class Remedy {
    private final String type;
    private final int quantity;

    public Remedy(String type, int quantity) {
        this.type = type;
        this.quantity = quantity;
    }

    public String getType() {
        return type;
    }

    public int getQuantity() {
        return quantity;
    }
}
