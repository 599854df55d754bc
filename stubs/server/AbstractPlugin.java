package server;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import server.guielements.GUIElement;

/**
 * Stand-in for the alarm server's plug-in base class: the alarm server (the host program that
 * loads plug-ins) can't be had here. It holds only what the plug-in uses.
 */
public abstract class AbstractPlugin implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Settings shown by the host, by name. */
    public Map<String, GUIElement> pluginData = new LinkedHashMap<String, GUIElement>();

    /** Addresses to alarm, by person type (such as "gmail"). */
    public Map<String, List<String>> personsToAlarm = new HashMap<String, List<String>>();

    public transient Logger logger;

    public abstract AlarmData run(AlarmData ad) throws Exception;

    public abstract int getTimeOut();

    public abstract String getDescription();

    public abstract String getCurrentVersion();

    public abstract String getAuthor();
}
