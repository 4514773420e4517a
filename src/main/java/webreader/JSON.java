/*
 * Tree node: a text name plus a child list, left null for leaves.
 */
package webreader;

import java.util.LinkedList;

public class JSON {
    public String name;
    public LinkedList<JSON> list;

    public JSON(String name) {
        this.name = name;
    }
}
