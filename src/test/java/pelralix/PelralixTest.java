/*
 * Checks the plug-in without a network. It covers the order and defaults of its settings, its
 * name, version and icon sizes, and the message built when the sms setting is on. It also checks
 * that an alarm with no recipients keeps its message and records no errors. The alarm helper
 * builds the AlarmData that every test passes to run, and PushTest reuses it.
 */
package pelralix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;

import org.junit.Test;

import server.AlarmData;

public class PelralixTest {

    /**
     * Takes keys and values in turn, so an odd count makes keysAndValues[i + 1] throw
     * ArrayIndexOutOfBoundsException; a repeated key keeps its last value because Hashtable.put
     * replaces it.
     */
    static AlarmData alarm(String... keysAndValues) {
        Dictionary<String, String> parameters = new Hashtable<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            parameters.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new AlarmData(parameters, new Date());
    }

    @Test
    public void offersItsSettingsWithDefaults() {
        Pelralix plugin = new Pelralix();
        // The assertion depends on iteration order, which pluginData keeps as a LinkedHashMap, so
        // the plug-in must add its settings in exactly this order.
        assertEquals(Arrays.asList("description", "absender", "sms", "feedback_overview", "dest", "gmail"),
                new ArrayList<String>(plugin.pluginData.keySet()));
        assertEquals(Boolean.FALSE, plugin.pluginData.get("sms").getValue());
        assertEquals(Boolean.TRUE, plugin.pluginData.get("feedback_overview").getValue());
        assertEquals("pelraLix (empfohlen)", plugin.pluginData.get("dest").getValue());
    }

    @Test
    public void showsItsInfoWithBothIcons() {
        Pelralix plugin = new Pelralix();
        assertEquals("pelraLix (GCM) 2.2", plugin + " " + plugin.getCurrentVersion());
        assertEquals(16, plugin.getIcon16().getIconWidth());
        assertEquals(48, plugin.getIcon48().getIconWidth());
    }

    @Test
    public void preparesTheMessageForSms() throws Exception {
        Pelralix plugin = new Pelralix();
        plugin.pluginData.get("sms").setValue(true);
        AlarmData ad = plugin.run(alarm("message", "Brand", "description", "FF", "address", "123",
                "lat", "1", "lng", "2", "location_dest", "Weg 1"));
        assertEquals("apgr{\"g\":\"FF\",\"m\":\"Brand\",\"la\":\"1\",\"ln\":\"2\",\"l\":\"Weg 1\"}", ad.getPluginMessage());

        // With no description this time, "g" carries the address 123, and of the location
        // parameters only lng, the one given, appears.
        ad = plugin.run(alarm("message", "Brand", "address", "123", "lng", "2"));
        assertEquals("apgr{\"g\":\"123\",\"m\":\"Brand\",\"ln\":\"2\"}", ad.getPluginMessage());
    }

    @Test
    public void keepsTheMessageAndSendsNothingWithoutRecipients() throws Exception {
        // No addresses are set in personsToAlarm, so nothing is sent, and the message stays the
        // one AlarmData took from the message parameter.
        AlarmData ad = new Pelralix().run(alarm("message", "Brand"));
        assertEquals("Brand", ad.getPluginMessage());
        assertTrue(ad.getPluginErrors().isEmpty());
    }
}
