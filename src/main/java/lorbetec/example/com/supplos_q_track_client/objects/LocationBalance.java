/*
 * Pairs a location name with a quantity. The location is fixed once constructed.
 */
package lorbetec.example.com.supplos_q_track_client.objects;

/**
 * The quantity of a document held at one location.
 */
public class LocationBalance {
    private final String location;
    /**
     * Not final, unlike location, so setBalance can update it in place.
     */
    private int balance;

    public LocationBalance(String location, int balance) {
        this.location = location;
        this.balance = balance;
    }

    public String getLocation() {
        return location;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }
}
