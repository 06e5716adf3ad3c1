/*
 * Calls the NetworkManager singleton against the test base's data. It checks that lists come back
 * as typed objects, that posts report HTTP status codes rather than throwing, and that a failed
 * GET throws IOException.
 */
package lorbetec.example.com.supplos_q_track_client.network;

import lorbetec.example.com.supplos_q_track_client.ScreenTestBase;
import lorbetec.example.com.supplos_q_track_client.objects.Machine;
import lorbetec.example.com.supplos_q_track_client.objects.ScheduleItem;
import lorbetec.example.com.supplos_q_track_client.objects.Transaction;

import java.io.IOException;

import org.json.JSONArray;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NetworkManagerTest extends ScreenTestBase {
    private final NetworkManager network = NetworkManager.getInstance();

    @Test
    public void turnsTheServersJsonIntoObjects() throws Exception {
        Machine machine = network.getMachines()[1];
        assertEquals(2, machine.getId());
        assertEquals("CNC Mill 2", machine.toString());
        assertEquals("MIL", network.getProcesses()[1].getCode());
        assertEquals(3, network.getDefectTypes()[2].getId());
        assertEquals("Thread", network.getDefectParts()[2].getPart());
        assertArrayEquals(new String[] {"Finishing", "Quarantine"}, network.getDestinationLocations("Machining"));
        // Pending schedule items come back as JSON objects rather than model objects, so fields
        // are read with getString.
        assertEquals("PRS", network.getJobOrderPendingScheduleItems("JO-1001")[2].getString("process_id"));
    }

    @Test
    public void postsReturnTheStatusAndIdsTravelEncoded() throws Exception {
        // A document id with a space and '#' is used to show it round-trips through queries and
        // posts unchanged.
        JSONArray items = new JSONArray().put(new ScheduleItem("OPR-7", "JO-1001", "OP400 #2", 1, "TRN", 10));
        assertFalse(network.documentIdIsRegistered("OP400 #2"));
        assertEquals(200, network.postScheduleItems(items));
        assertTrue(network.documentIdIsRegistered("OP400 #2"));
        // Posting the same document again is refused with status 409, not with an exception.
        assertEquals(409, network.postScheduleItems(items));

        assertEquals(200, network.postTransaction(new Transaction("OPR-7", "OP400 #2", "Cutting", "Machining", "M1", 10, 45, "17-Dec-2026", "", "")));
        assertEquals(1, network.getDocument("OP400 #2").getTransactions().length);
        // A transaction for an unregistered document gives status 404 as a return value.
        assertEquals(404, network.postTransaction(new Transaction("OPR-7", "OP999", "Cutting", "Machining", "M1", 10, 45, "17-Dec-2026", "", "")));
    }

    @Test(expected = IOException.class)
    public void aFailedGetThrows() throws Exception {
        network.getDocument("OP999");
    }
}
