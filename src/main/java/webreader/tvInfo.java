/*
 * Mutable record of one broadcast; times are 14-digit year-to-second text stamps.
 */
package webreader;

public class tvInfo {
    public String Program, ProgramInfo, ProgramInfoExt, PromoUrl, StartTime, StopTime, Channel, Name;
    public boolean repeat;
    public int EpisodeNo, EpisodeMax;
}
