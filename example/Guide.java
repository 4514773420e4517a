/*
 * Command-line demo that fetches the TV channel list and prints each channel, then prints the
 * broadcast dates. It then prints the schedule of the first channel on the first date, giving each
 * program's times, episode numbers, rerun flag and both description fields.
 */
import java.util.LinkedList;

import webreader.DRtalk;
import webreader.channelData;
import webreader.tvInfo;

public class Guide {
    public static void main(String[] args) {
        DRtalk dr = new DRtalk();

        LinkedList<channelData> channels = dr.getParsedChannels("tv");
        for (channelData channel : channels) {
            System.out.println("Channel: " + channel.name + " (" + channel.source + ", " + channel.id + ")");
        }

        LinkedList<String> dates = dr.getUsefulBroadcastDates();
        System.out.println("Dates: " + dates);

        // getFirst throws NoSuchElementException if either the channels or the dates list came
        // back empty.
        String source = channels.getFirst().source;
        LinkedList<tvInfo> schedule = new LinkedList<tvInfo>();
        dr.fillScheduleList(schedule, dates.getFirst(), source);
        System.out.println("Schedule of " + source + " on " + dates.getFirst() + ":");
        for (tvInfo info : schedule) {
            System.out.println(info.StartTime + "-" + info.StopTime + " " + info.Program
                    + " episode " + info.EpisodeNo + "/" + info.EpisodeMax + " rerun " + info.repeat);
            System.out.println("    " + info.ProgramInfo + " | " + info.ProgramInfoExt);
        }
    }
}
