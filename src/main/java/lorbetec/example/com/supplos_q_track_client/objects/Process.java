package lorbetec.example.com.supplos_q_track_client.objects;

/**
 * A schedule item refers to its process by code. toString returns only the name.
 */
public class Process {
    private final String code;
    private final String name;

    public Process(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return name;
    }
}
