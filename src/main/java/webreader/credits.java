/*
 * Collects actors and director names; both lists start empty.
 */
package webreader;

import java.util.LinkedList;

public class credits {
    public LinkedList<actor> Actor = new LinkedList<actor>();
    public LinkedList<String> Director = new LinkedList<String>();
}
