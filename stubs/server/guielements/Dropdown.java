package server.guielements;

import java.util.List;

/**
 * Stand-in for the alarm server's setting element (see GUIElement). A choice of entries; it
 * starts on the first one.
 */
public class Dropdown extends GUIElement {

    private static final long serialVersionUID = 1L;

    public Dropdown(String label, String tooltip, List<String> entries, int order) {
        setValue(entries.get(0));
    }
}
