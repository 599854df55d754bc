package server.guielements;

/**
 * Stand-in for the alarm server's setting element (see GUIElement). A checkbox; it starts unchecked.
 */
public class Checkbox extends GUIElement {

    private static final long serialVersionUID = 1L;

    public Checkbox(String label, String tooltip, int order) {
        setValue(Boolean.FALSE);
    }
}
