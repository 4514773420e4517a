/*
 * Holds a performer's name and role; neither constructor sets role.
 */
package webreader;

public class actor {
    public String role, actorName;

    public actor() {
    }

    public actor(String actorName) {
        this.actorName = actorName;
    }
}
