/*
 * An immutable pairing of a numeric id with a part label, where the label is what string rendering
 * shows.
 */
package lorbetec.example.com.supplos_q_track_client.objects;

@SuppressWarnings("WeakerAccess")
public class DefectPart {
    private final int id;
    private final String part;

    public DefectPart(int id, String part) {
        this.id = id;
        this.part = part;
    }

    public int getId() {
        return id;
    }

    public String getPart() {
        return part;
    }

    /**
     * Returns only the part text, so any list or widget that renders the object as a string shows
     * that label.
     */
    @Override
    public String toString() {
        return part;
    }
}
