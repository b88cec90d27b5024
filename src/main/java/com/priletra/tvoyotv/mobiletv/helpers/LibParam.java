/*
 * Groups fixed connection settings for two delivery modes, OTT and IPTV, as static data whose only
 * logic is the list filling in each nested class's static initializer. The two top-level flags are
 * implicitly public static final, as all interface fields are, while the nested classes' fields
 * are ordinary mutable statics.
 */
package com.priletra.tvoyotv.mobiletv.helpers;

import java.util.ArrayList;
import java.util.List;

public interface LibParam {
    boolean isOtt = false;
    boolean lowLatency = true;

    abstract class OTT {
        public static String aquaIp = "203.0.113.10";
        public static int serverCount = 32;
        public static int aquaPortBase = 12000;
        public static int aquaPortCount = 300;
        /**
         * Filled with five channel ids when OTT is first initialized.
         */
        public static List<Integer> channelIds = new ArrayList<Integer>();

        static {
            channelIds.add(10);
            channelIds.add(11);
            channelIds.add(12);
            channelIds.add(13);
            channelIds.add(14);
        }
    }

    abstract class IPTV {
        public static String aquaIp = "10.10.17.160";
        public static int aquaPort = 8686;
        public static String fastSwitchIp = "10.10.17.160";
        public static int fastSwitchPort = 1111;
        /**
         * Six entries, each pairing a channel id with a multicast address and port.
         */
        public static List<IPTVChannel> channelIds = new ArrayList<IPTVChannel>();

        static {
            channelIds.add(new IPTVChannel(101, "233.23.23.101", 23101));
            channelIds.add(new IPTVChannel(102, "233.23.23.102", 23102));
            channelIds.add(new IPTVChannel(103, "233.23.23.103", 23103));
            channelIds.add(new IPTVChannel(104, "233.23.23.104", 23104));
            channelIds.add(new IPTVChannel(105, "233.23.23.105", 23105));
            channelIds.add(new IPTVChannel(106, "233.23.23.106", 23106));
        }

        /**
         * Fields are set only by the package-private constructor and are read through getters,
         * with no setters.
         */
        public static class IPTVChannel {
            private int id;
            private String multicastIp;
            private int multicastPort;

            IPTVChannel(final int channelId, final String multicastIP, final int multicastPort) {
                this.id = channelId;
                this.multicastIp = multicastIP;
                this.multicastPort = multicastPort;
            }

            public int getMulticastPort() {
                return multicastPort;
            }

            public int getId() {
                return id;
            }

            public String getMulticastIp() {
                return multicastIp;
            }
        }
    }
}
