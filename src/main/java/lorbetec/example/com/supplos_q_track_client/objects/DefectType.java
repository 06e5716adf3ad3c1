/*
 * Holds a defect type's server id and its name; the name alone is its text in lists and spinners.
 */
package lorbetec.example.com.supplos_q_track_client.objects;

/**
 * toString returns only the name, like DefectPart.
 */
public class DefectType {
    private final int id;
    private final String name;

    public DefectType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
