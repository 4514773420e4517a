/*
 * Plain holder for a channel's display name, source and id.
 */
package webreader;

public class channelData {
    public String name, source, id;
}
