package server.guielements;

/**
 * Stand-in for the alarm server's setting element (see GUIElement). A choice of persons
 * of one type, such as "gmail".
 */
public class PersonSelectBox extends GUIElement {

    private static final long serialVersionUID = 1L;

    public PersonSelectBox(String label, String tooltip, int order, String personType) {
    }
}
