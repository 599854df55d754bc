/*
 * Runs the plug-in against PushServer, started on a free loopback port before the tests, and
 * checks the requests it records. It covers one pelraLix push per alarm with all recipients
 * joined, the sender chosen by priority, and the feedback and coordinate fields. It also covers
 * one Fire Alarm form per recipient, errors from rejected or unreachable requests, and
 * AndroidTest's send, register and read-back commands. The tests share the server's maps and list,
 * so checks look up pushes by id or take only the alerts added since the test began.
 */
package pelralix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pelralix.PelralixTest.alarm;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pushserver.PushServer;
import server.AlarmData;

/** Pushes through the plug-in to the stand-in push servers, started on loopback. */
public class PushTest {

    private static PushServer pushServer;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Port 0 lets the system choose a free port, and the next line reads the bound port back.
        pushServer = new PushServer(0);
        String url = "http://127.0.0.1:" + pushServer.server.getAddress().getPort();
        // The two URLs point at the server's two contexts: /gcm2 for pelraLix requests and /alert
        // for Fire Alarm forms.
        System.setProperty("pelralix.push.url", url + "/gcm2");
        // Read once, when SendMessageFireAlarm loads.
        System.setProperty("pelralix.firealarm.url", url + "/alert");
    }

    @AfterClass
    public static void stopStandIn() {
        pushServer.server.stop(0);
    }

    private static Pelralix pluginWithRecipients() {
        Pelralix plugin = new Pelralix();
        // The spaces around the first address test trimming: the push must carry "a@x;b@y".
        plugin.personsToAlarm.put("gmail", Arrays.asList(" a@x ", "b@y"));
        return plugin;
    }

    /**
     * Fails unless run reports no errors, then reads the push stored under the empty id, because
     * the server keys pushes by optString("id"), which is "" when the alarm has no id.
     */
    private static JSONObject pushWithoutId(Pelralix plugin, String... keysAndValues) throws Exception {
        assertTrue(plugin.run(alarm(keysAndValues)).getPluginErrors().isEmpty());
        return pushServer.pushes.get("");
    }

    @Test
    public void pushesOneRequestForAllRecipients() throws Exception {
        AlarmData ad = pluginWithRecipients().run(alarm("message", "Brand in der Küche", "address", "123",
                "id", "P1", "lat", "1", "lng", "2", "location_dest", "Weg 1, Ort"));
        JSONObject push = pushServer.pushes.get("P1");
        assertEquals("a@x;b@y", push.getString("e"));
        assertEquals("Brand in der Küche", push.getString("m"));
        assertEquals("Weg 1, Ort", push.getString("l"));
        // fo is "1" because feedback_overview defaults to true.
        assertEquals("1", push.getString("fo"));
        assertEquals("1 2", push.getString("la") + " " + push.getString("ln"));
        assertTrue(ad.getPluginErrors().isEmpty());
    }

    @Test
    public void sendsTheSenderByPriority() throws Exception {
        Pelralix plugin = pluginWithRecipients();
        // With absender empty, the sender falls back from longdescription to description to
        // address; a non-empty absender overrides all three, as the last check shows.
        plugin.pluginData.get("absender").setValue("");
        assertEquals("123", pushWithoutId(plugin, "address", "123").getString("g"));
        assertEquals("FF", pushWithoutId(plugin, "address", "123", "description", "FF").getString("g"));
        assertEquals("FF Nord", pushWithoutId(plugin, "address", "123", "description", "FF",
                "longdescription", "FF Nord").getString("g"));
        plugin.pluginData.get("absender").setValue("Einheit 1");
        assertEquals("Einheit 1", pushWithoutId(plugin, "address", "123", "description", "FF",
                "longdescription", "FF Nord").getString("g"));
    }

    @Test
    public void sendsFeedbackFlagAndOnlyWholeCoordinatesAndIds() throws Exception {
        Pelralix plugin = pluginWithRecipients();
        plugin.pluginData.get("feedback_overview").setValue(false);
        // Only lat is given, so neither coordinate is sent, and no id is sent because the alarm
        // has none.
        JSONObject push = pushWithoutId(plugin, "message", "Brand", "lat", "1");
        assertEquals("0", push.getString("fo"));
        assertFalse(push.has("la") || push.has("ln") || push.has("id"));
    }

    @Test
    public void pushesOneFireAlarmRequestPerRecipient() throws Exception {
        Pelralix plugin = pluginWithRecipients();
        plugin.pluginData.get("dest").setValue("Fire Alarm");
        // The alerts list grows across all tests, so only the entries added by this run are
        // counted.
        int before = pushServer.alerts.size();
        plugin.run(alarm("message", "Brand", "description", "FF"));
        List<Map<String, String>> sent = pushServer.alerts.subList(before, pushServer.alerts.size());
        assertEquals(2, sent.size());
        assertEquals("a@x b@y", sent.get(0).get("email") + " " + sent.get(1).get("email"));
        assertEquals("Brand FF", sent.get(1).get("text") + " " + sent.get(1).get("group"));
        assertTrue(SendMessageFireAlarm.toRecepient("Brand", "FF", "a@x"));
    }

    @Test
    public void reportsRejectedRequests() {
        // The server rejects an empty email, so the call must return false, and SendMessage with
        // no recipients must add exactly one error carrying the server's "Kein Empfänger" answer.
        assertFalse(SendMessageFireAlarm.toRecepient("Brand", "FF", ""));
        AlarmData ad = alarm("message", "Brand");
        SendMessage.toRecepient(ad, "FF", Arrays.<String>asList());
        assertEquals(1, ad.getPluginErrors().size());
        assertTrue(ad.getPluginErrors().get(0).startsWith("Android: Versand fehlgeschlagen: Kein Empfänger"));
    }

    @Test
    public void reportsAnUnreachableServer() throws Exception {
        int port = pushServer.server.getAddress().getPort();
        // With the server stopped, both senders must report failure as false or one plug-in error,
        // not as an exception.
        pushServer.server.stop(0);
        try {
            assertFalse(SendMessageFireAlarm.toRecepient("Brand", "FF", "a@x"));
            AlarmData ad = pluginWithRecipients().run(alarm("message", "Brand"));
            assertEquals(1, ad.getPluginErrors().size());
            assertTrue(ad.getPluginErrors().get(0).startsWith("Android: Versand fehlgeschlagen: "));
        } finally {
            // Restarts on the same port in finally, because the URL properties keep that port and
            // later tests need the server.
            pushServer = new PushServer(port);
        }
    }

    @Test
    public void androidTestSendsRegistersAndReadsBack() throws Exception {
        // With no arguments, AndroidTest sends a test push stored under id TestAlarm2, whose
        // message must keep its umlauts and line break through URL encoding and decoding.
        AndroidTest.main(new String[0]);
        assertTrue(pushServer.pushes.get("TestAlarm2").getString("m").contains("Umlauten: öäü?ßÖÄÜ\n und"));

        AndroidTest.main(new String[] { "register", "empfaenger@mail.example", "tok-1" });
        assertEquals("tok-1", pushServer.tokens.get("empfaenger@mail.example"));

        // Captures what the response command prints in a UTF-8 buffer, and restores System.out in
        // finally so that a failure leaves later output unredirected.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            AndroidTest.main(new String[] { "response", "TestAlarm2" });
        } finally {
            System.setOut(out);
        }
        // The read-back must contain the token registered just before, since the server adds a
        // token only for an address listed in the push's e field.
        assertTrue(printed.toString("UTF-8").contains("\"token\":\"tok-1\""));
        assertTrue(printed.toString("UTF-8").contains("Musterweg 1, Beispielstadt"));
    }
}
