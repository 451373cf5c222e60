/*
 * Turns a fixed JSON recording of one movement session into a Session object. parseSession maps
 * the JSON text with Gson onto the private nested types, reading only the keys named by their
 * @SerializedName annotations. createSession then takes the first physical activity for the
 * activity type and time bounds, turns every location entry into a MoveLocation stamped with that
 * activity's start and end, and adds up all footstep counts. The two calls must run in that order,
 * since createSession takes the parsed MockSession rather than text. Four sample JSON strings are
 * kept as constants to feed parseSession.
 */
package com.velnenor.lifelog.ui.location;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.velnenor.lifelog.model.ActivityType;
import com.velnenor.lifelog.model.MoveLocation;
import com.velnenor.lifelog.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the three arrays that Gson fills from the JSON. Each array stays null when its key is
 * absent, as footsteps does for SESSION_4, so any code that reads these arrays has to check for
 * null before iterating.
 */
public class MockSession {

    /**
     * Only element 0 is ever read, by createSession, and it must exist. A null or empty array
     * makes that method throw, a NullPointerException or an ArrayIndexOutOfBoundsException, before
     * any Session is built.
     */
    @SerializedName("physicalActivities")
    private PhysicalActivity[] physicalActivities;

    /**
     * Optional. createSession adds up the steps of every entry and treats a missing array as zero
     * steps.
     */
    @SerializedName("footsteps")
    private FootStep[] footsteps;

    /**
     * Optional. Each entry becomes one MoveLocation, in array order, and a missing array yields an
     * empty location list rather than a null one.
     */
    @SerializedName("locations")
    private Location[] locations;

    /**
     * Gson target for one entry of physicalActivities. Keys such as posture and carrying in the
     * sample data have no matching field here, so Gson skips them during parsing.
     */
    private static class PhysicalActivity {
        /**
         * Timestamp text handed to TimeUtils.parseTimestring. createSession uses the result both
         * as the session start and as the start value given to every MoveLocation.
         */
        @SerializedName("startTime")
        private String startTime;

        /**
         * Parsed the same way as startTime. It becomes the session end and the end value given to
         * every MoveLocation.
         */
        @SerializedName("endTime")
        private String endTime;

        /**
         * Passed unchanged to ActivityType.getActivityType. The samples use Walking, Bicycle and
         * Transportation.
         */
        @SerializedName("motionType")
        private String motionType;

    }

    /**
     * Gson target for one entry of footsteps, which createSession reduces to its step count alone.
     */
    private static class FootStep {
        /**
         * Parsed but never read, like endTime below. Steps are summed whatever either time holds,
         * so overlapping intervals still count in full.
         */
        @SerializedName("startTime")
        private String startTime;

        @SerializedName("endTime")
        private String endTime;

        /**
         * A missing steps key leaves the primitive default 0, so such an entry adds nothing to the
         * total. In SESSION_1 the two entries, 225 and 135, give 360.
         */
        @SerializedName("steps")
        private int steps;

    }

    /**
     * Gson target for one entry of locations. The altitude and accuracy keys in the samples have
     * no field and are skipped. The time and datum fields are stored but not read by
     * createSession, which stamps every point with the activity's bounds instead.
     */
    private static class Location {
        /**
         * Stored only. createSession gives every point the first activity's start and end in place
         * of this value.
         */
        @SerializedName("time")
        private String time;
        /**
         * Doubles default to 0.0 when their key is missing, so a point without latitude or
         * longitude would carry the text 0.0 for that half of its coordinate string.
         */
        @SerializedName("latitude")
        private double latitude;
        @SerializedName("longitude")
        private double longitude;
        /**
         * Parsed but not read. The coordinate text built in createSession carries no datum.
         */
        @SerializedName("datum")
        private String datum;
    }

    /**
     * Maps JSON text onto a MockSession. Fields whose keys are absent stay null or zero. Text that
     * is not valid JSON for this shape makes Gson throw a JsonSyntaxException instead of returning
     * partial data.
     */
    public static MockSession parseSession(String mockdata) {
        // A new Gson with default settings is built on each call. Nothing is cached between calls,
        // so the method keeps no state of its own.
        Gson gson = new Gson();
        // Gson fills the private fields by reflection and creates the nested objects itself. This
        // is why none of the nested types needs setters or public constructors.
        return gson.fromJson(mockdata, MockSession.class);
    }

    /**
     * Builds a Session from an already parsed MockSession in three steps: the type and time bounds
     * from the first physical activity, one MoveLocation per location, and the summed step count.
     * Duration, distance, calories, pace and the heart-rate values are left at the defaults
     * Session gives them. For SESSION_2 the result has the type looked up for Bicycle, ten
     * locations, and 96 + 65 = 161 steps.
     */
    public static Session createSession(MockSession mockSession) {
        // Only physicalActivities[0] is consulted; any further entries are ignored, and a null or
        // empty array throws here. The start and end strings go through TimeUtils.parseTimestring,
        // and its results become the Session's long start and end times.
        Session session = new Session(ActivityType.getActivityType(mockSession.physicalActivities[0].motionType),
                TimeUtils.parseTimestring(mockSession.physicalActivities[0].startTime),
                TimeUtils.parseTimestring(mockSession.physicalActivities[0].endTime));

        // Built as a separate list and handed over below. Session.setLocationList copies these
        // elements into its own list rather than keeping this reference, so the list can be
        // discarded afterwards.
        List<MoveLocation> locations = new ArrayList<>();
        // The null check is needed because Gson leaves the array null when the JSON has no
        // locations key. In that case the session gets an empty list.
        if (mockSession.locations != null) {
            // Array order is kept, so the resulting list follows the order in which the points
            // appear in the JSON.
            for (Location location : mockSession.locations) {
                // Each point gets values parsed from the first activity's start and end strings
                // rather than from its own time field, and those strings are parsed again for
                // every point. The coordinate text comes from concatenating two doubles with a
                // comma, so latitude 1.5 and longitude 2.25 give 1.5,2.25 in Java's default double
                // formatting; magnitudes below 0.001 would appear in E notation, such as 1.0E-4.
                // The remaining arguments are null or 0.
                MoveLocation moveLoc = new MoveLocation(null,0,null, TimeUtils.parseTimestring(mockSession.physicalActivities[0].startTime),
                        TimeUtils.parseTimestring(mockSession.physicalActivities[0].endTime),
                                        location.latitude + "," + location.longitude,
                                        null, null, null);
                // Adds one MoveLocation per array entry with no deduplication. The same
                // coordinates appear several times in SESSION_1, and each occurrence produces its
                // own point.
                locations.add(moveLoc);
            }
        }
        // Replaces the contents Session started with. When there were no locations, an empty list
        // is passed, never null.
        session.setLocationList(locations);
        // Accumulated as an int. The samples stay far below overflow; SESSION_3's twenty-two
        // entries sum to 2184.
        int steps = 0;
        // The null check covers inputs without a footsteps key, such as SESSION_4, which therefore
        // ends with zero steps.
        if (mockSession.footsteps != null) {
            for (FootStep footStep:mockSession.footsteps) {
                // Entries are summed without checking their time fields against each other or
                // against the activity bounds.
                steps += footStep.steps;
            }
        }
        // Set once with the full total. setSteps overwrites any earlier value rather than adding
        // to it.
        session.setSteps(steps);
        // The MockSession is not modified, so it can be passed again to get another Session with
        // its own list.
        return session;
    }

    /**
     * Sample input for parseSession: one Walking activity, two footsteps entries totalling 360
     * steps, and seven locations. The posture, carrying, altitude and accuracy keys are present
     * but unmapped, so parsing skips them.
     */
    public static final String SESSION_1 =
            "{" +
            "        \"physicalActivities\": [" +
            "        {" +
            "                \"startTime\": \"2016-01-12T22:52:10.207+0100\"," +
            "                \"endTime\": \"2016-01-12T23:00:10.207+0100\"," +
            "                \"motionType\": \"Walking\"," +
            "                \"posture\": \"Unknown\"," +
            "                \"carrying\": \"Unknown\"" +
            "        }" +
            "        ]," +
            "        \"footsteps\": [" +
            "        {" +
            "                \"startTime\": \"2016-01-12T22:59:09.988+0100\"," +
            "                \"endTime\": \"2016-01-12T22:53:04.791+0100\"," +
            "                \"steps\": 225" +
            "        }," +
            "        {" +
            "                \"startTime\": \"2016-01-12T22:59:09.988+0100\"," +
            "                \"endTime\": \"2016-01-12T23:00:10.036+0100\"," +
            "                \"steps\": 135" +
            "        }" +
            "        ]," +
            "        \"locations\": [" +
            "        {" +
            "            \"time\": \"2016-01-12T22:53:55.362+0100\"," +
            "            \"latitude\": 55.7065052," +
            "            \"longitude\": 13.1926576," +
            "            \"altitude\": 65," +
            "            \"accuracy\": 15," +
            "                            \"datum\": \"wgs84\"" +
            "        }," +
            "        {" +
            "                \"time\": \"2016-01-12T22:54:43.549+0100\"," +
            "                \"latitude\": 55.7054657," +
            "                \"longitude\": 13.1913512," +
            "                \"altitude\": 0," +
            "                \"accuracy\": 899.999," +
            "            \"datum\": \"wgs84\"" +
            "        }," +
            "        {" +
            "                \"time\": \"2016-01-12T22:55:54.392+0100\"," +
            "                \"latitude\": 55.7083406," +
            "                \"longitude\": 13.1925913," +
            "                \"altitude\": 160," +
            "                \"accuracy\": 9," +
            "            \"datum\": \"wgs84\"" +
            "        }," +
            "        {" +
            "                \"time\": \"2016-01-12T22:56:48.236+0100\"," +
            "                \"latitude\": 55.7054657," +
            "                \"longitude\": 13.1913512," +
            "                \"altitude\": 0," +
            "                \"accuracy\": 899.999," +
            "            \"datum\": \"wgs84\"" +
            "        }," +
            "        {" +
            "                \"time\": \"2016-01-12T22:57:55.394+0100\"," +
            "                \"latitude\": 55.709286," +
            "                \"longitude\": 13.1936526," +
            "                \"altitude\": 92," +
            "                \"accuracy\": 18," +
            "            \"datum\": \"wgs84\"" +
            "        }," +
            "        {" +
            "                \"time\": \"2016-01-12T22:58:51.870+0100\"," +
            "                \"latitude\": 55.7054657," +
            "                \"longitude\": 13.1913512," +
            "                \"altitude\": 0," +
            "                \"accuracy\": 899.999," +
            "            \"datum\": \"wgs84\"" +
            "        }," +
            "        {" +
            "            \"time\": \"2016-01-12T22:59:53.395+0100\"," +
            "            \"latitude\": 55.7103061," +
            "            \"longitude\": 13.1925274," +
            "            \"altitude\": 104," +
            "            \"accuracy\": 14," +
            "            \"datum\": \"wgs84\"" +
            "        }" +
            "        ]" +
            "}";

    /**
     * Sample with a Bicycle activity, two footsteps entries totalling 161 steps, and ten
     * locations. Each of the ten MoveLocations receives the activity bounds, not its own location
     * time.
     */
    public static final String SESSION_2 =
            "{" +
            "        \"physicalActivities\": [" +
            "        {" +
            "                \"startTime\": \"2016-01-12T23:03:41.564+0100\"," +
            "                \"endTime\": \"2016-01-12T23:13:28.992+0100\"," +
            "                \"motionType\": \"Bicycle\"," +
            "                \"posture\": \"Unknown\"," +
            "                \"carrying\": \"Unknown\"" +
            "        }" +
            "        ]," +
            "        \"footsteps\": [" +
            "        {" +
            "                \"startTime\": \"2016-01-12T23:03:41.567+0100\"," +
            "                \"endTime\": \"2016-01-12T23:04:41.985+0100\"," +
            "                \"steps\": 96" +
            "        }," +
            "        {" +
            "                \"startTime\": \"2016-01-12T23:12:50.945+0100\"," +
            "                \"endTime\": \"2016-01-12T23:13:28.996+0100\"," +
            "                \"steps\": 65" +
            "        }" +
            "        ]," +
            "        \"locations\": [" +
            "        {" +
            "            \"time\": \"2016-01-12T23:04:24.386+0100\"," +
            "            \"latitude\": 55.7137432," +
            "            \"longitude\": 13.1972987," +
            "            \"altitude\": 85," +
            "            \"accuracy\": 6," +
            "                            \"datum\": \"wgs84\"" +
            "        }," +
            "        {" +
            "            \"time\": \"2016-01-12T23:05:33.391+0100\"," +
            "            \"latitude\": 55.7149128," +
            "            \"longitude\": 13.1995207," +
            "            \"altitude\": 93," +
            "            \"accuracy\": 6," +
            "                            \"datum\": \"wgs84\"" +
            "        }," +
            "        {" +
            "            \"time\": \"2016-01-12T23:06:34.376+0100\"," +
            "            \"latitude\": 55.7153455," +
            "            \"longitude\": 13.201712," +
            "            \"altitude\": 105," +
            "            \"accuracy\": 7," +
            "                            \"datum\": \"wgs84\"" +
            "        }," +
            "        {" +
            "            \"time\": \"2016-01-12T23:07:35.382+0100\"," +
            "            \"latitude\": 55.7160242," +
            "            \"longitude\": 13.2040027," +
            "            \"altitude\": 109," +
            "            \"accuracy\": 7," +
            "                            \"datum\": \"wgs84\"" +
            "        }," +
            "        {" +
            "            \"time\": \"2016-01-12T23:08:07.879+0100\"," +
            "            \"latitude\": 55.7164468," +
            "            \"longitude\": 13.2054321," +
            "            \"altitude\": 0," +
            "            \"accuracy\": 30," +
            "                            \"datum\": \"wgs84\"" +
            "        }," +
            "        {" +
            "            \"time\": \"2016-01-12T23:09:09.318+0100\"," +
            "            \"latitude\": 55.7171662," +
            "            \"longitude\": 13.2092045," +
            "            \"altitude\": 0," +
            "            \"accuracy\": 67.336," +
            "                            \"datum\": \"wgs84\"" +
            "        }," +
            "        {" +
            "            \"time\": \"2016-01-12T23:10:11.917+0100\"," +
            "            \"latitude\": 55.7164626," +
            "            \"longitude\": 13.2135466," +
            "            \"altitude\": 0," +
            "            \"accuracy\": 39," +
            "                            \"datum\": \"wgs84\"" +
            "        }," +
            "        {" +
            "            \"time\": \"2016-01-12T23:11:14.938+0100\"," +
            "            \"latitude\": 55.7154761," +
            "            \"longitude\": 13.2146685," +
            "            \"altitude\": 0," +
            "            \"accuracy\": 31.499," +
            "                            \"datum\": \"wgs84\"" +
            "        }," +
            "        {" +
            "            \"time\": \"2016-01-12T23:12:25.023+0100\"," +
            "            \"latitude\": 55.7155207," +
            "            \"longitude\": 13.2150469," +
            "            \"altitude\": 0," +
            "            \"accuracy\": 40.5," +
            "                            \"datum\": \"wgs84\"" +
            "        }," +
            "        {" +
            "            \"time\": \"2016-01-12T23:13:28.340+0100\"," +
            "            \"latitude\": 55.7161383," +
            "            \"longitude\": 13.2172881," +
            "            \"altitude\": 0," +
            "            \"accuracy\": 76.178," +
            "            \"datum\": \"wgs84\"" +
            "        }" +
            "        ]" +
            "}";


    /**
     * Largest sample: one Walking activity, twenty-two footsteps entries totalling 2184 steps, and
     * twenty-five locations, each turned into one MoveLocation by createSession.
     */
    public static final String SESSION_3 =
            "{" +
            "        \"physicalActivities\": [" +
            "        {" +
            "                \"startTime\": \"2016-01-12T23:13:29.058+0100\"," +
            "                \"endTime\": \"2016-01-12T23:36:43.143+0100\"," +
            "                \"motionType\": \"Walking\"," +
            "                \"posture\": \"Unknown\"," +
            "                \"carrying\": \"Unknown\"" +
            "        }" +
            "        ]," +
            "        \"footsteps\": [" +
            "                {" +
            "                \"startTime\": \"2016-01-12T23:13:29.060+0100\"," +
            "                \"endTime\": \"2016-01-12T23:14:29.294+0100\"," +
            "                \"steps\": 100" +
            "                }," +
            "                {" +
            "                \"startTime\": \"2016-01-12T23:14:29.294+0100\"," +
            "                \"endTime\": \"2016-01-12T23:15:31.006+0100\"," +
            "                \"steps\": 34" +
            "                }," +
            "                {" +
            "                \"startTime\": \"2016-01-12T23:15:31.006+0100\"," +
            "                \"endTime\": \"2016-01-12T23:16:33.014+0100\"," +
            "                \"steps\": 27" +
            "                }," +
            "                {" +
            "                \"startTime\": \"2016-01-12T23:16:33.014+0100\"," +
            "                \"endTime\": \"2016-01-12T23:17:34.390+0100\"," +
            "                \"steps\": 103" +
            "                }," +
            "                {" +
            "                \"startTime\": \"2016-01-12T23:17:34.390+0100\"," +
            "                \"endTime\": \"2016-01-12T23:18:34.437+0100\"," +
            "                \"steps\": 105" +
            "                }," +
            "                {" +
            "                \"startTime\": \"2016-01-12T23:18:34.437+0100\"," +
            "                \"endTime\": \"2016-01-12T23:19:35.223+0100\"," +
            "                \"steps\": 105" +
            "                }," +
            "                {" +
            "                \"startTime\": \"2016-01-12T23:19:35.223+0100\"," +
            "                \"endTime\": \"2016-01-12T23:20:36.240+0100\"," +
            "                \"steps\": 106" +
            "                }," +
            "                {" +
            "                \"startTime\": \"2016-01-12T23:20:36.240+0100\"," +
            "                \"endTime\": \"2016-01-12T23:21:37.987+0100\"," +
            "                \"steps\": 107" +
            "                }," +
            "                {" +
            "                \"startTime\": \"2016-01-12T23:21:37.987+0100\"," +
            "                \"endTime\": \"2016-01-12T23:22:38.933+0100\"," +
            "                \"steps\": 105" +
            "                }," +
            "                {" +
            "                \"startTime\": \"2016-01-12T23:22:38.933+0100\"," +
            "                \"endTime\": \"2016-01-12T23:23:38.985+0100\"," +
            "                \"steps\": 99" +
            "                }," +
            "                {" +
            "                \"startTime\": \"2016-01-12T23:23:38.985+0100\"," +
            "                \"endTime\": \"2016-01-12T23:24:40.965+0100\"," +
            "                \"steps\": 108" +
            "                }," +
            "                {" +
            "                \"startTime\": \"2016-01-12T23:24:40.965+0100\"," +
            "                \"endTime\": \"2016-01-12T23:25:41.982+0100\"," +
            "                \"steps\": 105" +
            "                }," +
            "                {" +
            "                \"startTime\": \"2016-01-12T23:25:41.982+0100\"," +
            "                \"endTime\": \"2016-01-12T23:26:42.977+0100\"," +
            "                \"steps\": 104" +
            "                }," +
            "                {" +
            "                \"startTime\": \"2016-01-12T23:26:42.977+0100\"," +
            "                \"endTime\": \"2016-01-12T23:27:44.003+0100\"," +
            "                \"steps\": 106" +
            "                }," +
            "                {" +
            "                \"startTime\": \"2016-01-12T23:27:44.003+0100\"," +
            "                \"endTime\": \"2016-01-12T23:28:44.057+0100\"," +
            "                \"steps\": 101" +
            "                }," +
            "                {" +
            "                \"startTime\": \"2016-01-12T23:28:44.057+0100\"," +
            "                \"endTime\": \"2016-01-12T23:29:44.948+0100\"," +
            "                \"steps\": 110" +
            "                }," +
            "                {" +
            "                \"startTime\": \"2016-01-12T23:29:44.948+0100\"," +
            "                \"endTime\": \"2016-01-12T23:30:46.036+0100\"," +
            "                \"steps\": 107" +
            "                }," +
            "                {" +
            "                \"startTime\": \"2016-01-12T23:30:46.036+0100\"," +
            "                \"endTime\": \"2016-01-12T23:31:46.928+0100\"," +
            "                \"steps\": 110" +
            "                }," +
            "                {" +
            "                \"startTime\": \"2016-01-12T23:31:46.928+0100\"," +
            "                \"endTime\": \"2016-01-12T23:32:47.476+0100\"," +
            "                \"steps\": 108" +
            "                }," +
            "                {" +
            "                \"startTime\": \"2016-01-12T23:32:47.476+0100\"," +
            "                \"endTime\": \"2016-01-12T23:34:19.138+0100\"," +
            "                \"steps\": 67" +
            "                }," +
            "                {" +
            "                \"startTime\": \"2016-01-12T23:34:19.138+0100\"," +
            "                \"endTime\": \"2016-01-12T23:35:19.470+0100\"," +
            "                \"steps\": 174" +
            "                }," +
            "                {" +
            "                \"startTime\": \"2016-01-12T23:35:19.470+0100\"," +
            "                \"endTime\": \"2016-01-12T23:36:21.437+0100\"," +
            "                \"steps\": 93" +
            "                }" +
            "                ]," +
            "                \"locations\": [" +
            "                {" +
            "                \"time\": \"2016-01-12T23:14:34.366+0100\"," +
            "                \"latitude\": 55.7158332," +
            "                \"longitude\": 13.2182362," +
            "                \"altitude\": 173," +
            "                \"accuracy\": 9," +
            "                \"datum\": \"wgs84\"" +
            "                }," +
            "                {" +
            "                \"time\": \"2016-01-12T23:15:31.058+0100\"," +
            "                \"latitude\": 55.7161383," +
            "                \"longitude\": 13.2172881," +
            "                \"altitude\": 0," +
            "                \"accuracy\": 812.486," +
            "                \"datum\": \"wgs84\"" +
            "                }," +
            "                {" +
            "                \"time\": \"2016-01-12T23:16:03.372+0100\"," +
            "                \"latitude\": 55.7152816," +
            "                \"longitude\": 13.2186295," +
            "                \"altitude\": 142," +
            "                \"accuracy\": 11," +
            "                \"datum\": \"wgs84\"" +
            "                }," +
            "                {" +
            "                \"time\": \"2016-01-12T23:17:02.401+0100\"," +
            "                \"latitude\": 55.7155205," +
            "                \"longitude\": 13.2194351," +
            "                \"altitude\": 135," +
            "                \"accuracy\": 8," +
            "                \"datum\": \"wgs84\"" +
            "                }," +
            "                {" +
            "                \"time\": \"2016-01-12T23:17:35.189+0100\"," +
            "                \"latitude\": 55.7161383," +
            "                \"longitude\": 13.2172881," +
            "                \"altitude\": 0," +
            "                \"accuracy\": 1557.272," +
            "                \"datum\": \"wgs84\"" +
            "                }," +
            "                {" +
            "                \"time\": \"2016-01-12T23:18:36.728+0100\"," +
            "                \"latitude\": 55.7154865," +
            "                \"longitude\": 13.220878," +
            "                \"altitude\": 0," +
            "                \"accuracy\": 206.183," +
            "                \"datum\": \"wgs84\"" +
            "                }," +
            "                {" +
            "                \"time\": \"2016-01-12T23:19:40.873+0100\"," +
            "                \"latitude\": 55.7157102," +
            "                \"longitude\": 13.22493," +
            "                \"altitude\": 0," +
            "                \"accuracy\": 40.5," +
            "                \"datum\": \"wgs84\"" +
            "                }," +
            "                {" +
            "                \"time\": \"2016-01-12T23:20:46.893+0100\"," +
            "                \"latitude\": 55.7157126," +
            "                \"longitude\": 13.2248129," +
            "                \"altitude\": 0," +
            "                \"accuracy\": 63.402," +
            "                \"datum\": \"wgs84\"" +
            "                }," +
            "                {" +
            "                \"time\": \"2016-01-12T23:21:48.288+0100\"," +
            "                \"latitude\": 55.7156845," +
            "                \"longitude\": 13.2260981," +
            "                \"altitude\": 111," +
            "                \"accuracy\": 8," +
            "                \"datum\": \"wgs84\"" +
            "                }," +
            "                {" +
            "                \"time\": \"2016-01-12T23:22:50.138+0100\"," +
            "                \"latitude\": 55.7166477," +
            "                \"longitude\": 13.2259517," +
            "                \"altitude\": 0," +
            "                \"accuracy\": 55.5," +
            "                \"datum\": \"wgs84\"" +
            "                }," +
            "                {" +
            "                \"time\": \"2016-01-12T23:23:48.288+0100\"," +
            "                \"latitude\": 55.715522," +
            "                \"longitude\": 13.2286261," +
            "                \"altitude\": 139," +
            "                \"accuracy\": 7," +
            "                \"datum\": \"wgs84\"" +
            "                }," +
            "                {" +
            "                \"time\": \"2016-01-12T23:24:49.380+0100\"," +
            "                \"latitude\": 55.7156419," +
            "                \"longitude\": 13.2299778," +
            "                \"altitude\": 121," +
            "                \"accuracy\": 5," +
            "                \"datum\": \"wgs84\"" +
            "                }," +
            "                {" +
            "                \"time\": \"2016-01-12T23:25:48.383+0100\"," +
            "                \"latitude\": 55.7159129," +
            "                \"longitude\": 13.2312464," +
            "                \"altitude\": 112," +
            "                \"accuracy\": 9," +
            "                \"datum\": \"wgs84\"" +
            "                }," +
            "                {" +
            "                \"time\": \"2016-01-12T23:26:32.025+0100\"," +
            "                \"latitude\": 55.7161015," +
            "                \"longitude\": 13.2329304," +
            "                \"altitude\": 0," +
            "                \"accuracy\": 43.5," +
            "                \"datum\": \"wgs84\"" +
            "                }," +
            "                {" +
            "                \"time\": \"2016-01-12T23:27:06.717+0100\"," +
            "                \"latitude\": 55.716142," +
            "                \"longitude\": 13.233288," +
            "                \"altitude\": 0," +
            "                \"accuracy\": 36," +
            "                \"datum\": \"wgs84\"" +
            "                }," +
            "                {" +
            "                \"time\": \"2016-01-12T23:27:49.291+0100\"," +
            "                \"latitude\": 55.7165321," +
            "                \"longitude\": 13.2339459," +
            "                \"altitude\": 143," +
            "                \"accuracy\": 11," +
            "                \"datum\": \"wgs84\"" +
            "                }," +
            "                {" +
            "                \"time\": \"2016-01-12T23:28:48.393+0100\"," +
            "                \"latitude\": 55.717107," +
            "                \"longitude\": 13.2344897," +
            "                \"altitude\": 113," +
            "                \"accuracy\": 9," +
            "                \"datum\": \"wgs84\"" +
            "                }," +
            "                {" +
            "                \"time\": \"2016-01-12T23:29:49.402+0100\"," +
            "                \"latitude\": 55.7174205," +
            "                \"longitude\": 13.235733," +
            "                \"altitude\": 136," +
            "                \"accuracy\": 12," +
            "                \"datum\": \"wgs84\"" +
            "                }," +
            "                {" +
            "                \"time\": \"2016-01-12T23:30:50.391+0100\"," +
            "                \"latitude\": 55.7178671," +
            "                \"longitude\": 13.2375427," +
            "                \"altitude\": 174," +
            "                \"accuracy\": 16," +
            "                \"datum\": \"wgs84\"" +
            "                }," +
            "                {" +
            "                \"time\": \"2016-01-12T23:31:48.383+0100\"," +
            "                \"latitude\": 55.7176141," +
            "                \"longitude\": 13.238673," +
            "                \"altitude\": 99," +
            "                \"accuracy\": 11," +
            "                \"datum\": \"wgs84\"" +
            "                }," +
            "                {" +
            "                \"time\": \"2016-01-12T23:32:23.978+0100\"," +
            "                \"latitude\": 55.7169405," +
            "                \"longitude\": 13.2401867," +
            "                \"altitude\": 0," +
            "                \"accuracy\": 30.297," +
            "                \"datum\": \"wgs84\"" +
            "                }," +
            "                {" +
            "                \"time\": \"2016-01-12T23:33:26.303+0100\"," +
            "                \"latitude\": 55.7174785," +
            "                \"longitude\": 13.240734," +
            "                \"altitude\": 0," +
            "                \"accuracy\": 30," +
            "                \"datum\": \"wgs84\"" +
            "                }," +
            "                {" +
            "                \"time\": \"2016-01-12T23:34:28.250+0100\"," +
            "                \"latitude\": 55.7176058," +
            "                \"longitude\": 13.2419221," +
            "                \"altitude\": 0," +
            "                \"accuracy\": 32.683," +
            "                \"datum\": \"wgs84\"" +
            "                }," +
            "                {" +
            "                \"time\": \"2016-01-12T23:35:32.993+0100\"," +
            "                \"latitude\": 55.7176076," +
            "                \"longitude\": 13.2423892," +
            "                \"altitude\": 0," +
            "                \"accuracy\": 36," +
            "                \"datum\": \"wgs84\"" +
            "                }," +
            "                {" +
            "                \"time\": \"2016-01-12T23:36:35.148+0100\"," +
            "                \"latitude\": 55.7174864," +
            "                \"longitude\": 13.2425404," +
            "                \"altitude\": 0," +
            "                \"accuracy\": 30," +
            "                \"datum\": \"wgs84\"" +
            "        }" +
            "        ]" +
            "}";

    /**
     * Sample without a footsteps key, so Gson leaves that array null and createSession sets zero
     * steps. It has one Transportation activity and six locations. Its location times are never
     * read, so only the coordinates and the activity bounds reach the result.
     */
    public static final String SESSION_4 =
            "{" +
            "        \"physicalActivities\": [" +
            "        {" +
            "                \"startTime\": \"2016-01-12T23:46:43.143+0100\"," +
            "                \"endTime\": \"2016-01-12T23:58:43.143+0100\"," +
            "                \"motionType\": \"Transportation\"," +
            "                \"posture\": \"Unknown\"," +
            "                \"carrying\": \"Unknown\"" +
            "        }" +
            "        ]," +
            "        \"locations\": [" +
            "        {" +
            "                \"time\": \"2016-01-12T08:57:58.734+0100\"," +
            "                \"latitude\": 55.7110875," +
            "                \"longitude\": 13.2325585," +
            "                \"altitude\": 126," +
            "                \"accuracy\": 4," +
            "            \"datum\": \"wgs84\"" +
            "        }," +
            "        {" +
            "                \"time\": \"2016-01-12T08:59:00.064+0100\"," +
            "                \"latitude\": 55.7077853," +
            "                \"longitude\": 13.2303859," +
            "                \"altitude\": 123," +
            "                \"accuracy\": 6," +
            "            \"datum\": \"wgs84\"" +
            "        }," +
            "        {" +
            "                \"time\": \"2016-01-12T09:00:01.332+0100\"," +
            "                \"latitude\": 55.701355," +
            "                \"longitude\": 13.2307614," +
            "                \"altitude\": 120," +
            "                \"accuracy\": 7," +
            "            \"datum\": \"wgs84\"" +
            "        }," +
            "        {" +
            "                \"time\": \"2016-01-12T09:01:03.504+0100\"," +
            "                \"latitude\": 55.6963585," +
            "                \"longitude\": 13.2290141," +
            "                \"altitude\": 82," +
            "                \"accuracy\": 9," +
            "            \"datum\": \"wgs84\"" +
            "        }," +
            "        {" +
            "                \"time\": \"2016-01-12T09:02:05.506+0100\"," +
            "                \"latitude\": 55.6975263," +
            "                \"longitude\": 13.2218244," +
            "                \"altitude\": 64," +
            "                \"accuracy\": 7," +
            "            \"datum\": \"wgs84\"" +
            "        }," +
            "        {" +
            "                \"time\": \"2016-01-12T09:03:07.038+0100\"," +
            "                \"latitude\": 55.7045178," +
            "                \"longitude\": 13.2199588," +
            "                \"altitude\": 78," +
            "                \"accuracy\": 5," +
            "            \"datum\": \"wgs84\"" +
            "        }" +
            "        ]" +
            "}";

}
