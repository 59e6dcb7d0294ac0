/*
 * Maps body regions to a code, a description and a combined value, and finds the region under a
 * point on a body image. fromName and fromCode scan the constants in declaration order, ignore
 * case, and return null when nothing matches. fromCoordinates picks a female or male table of
 * rectangles and collects every region with a rectangle holding the point. It returns the earliest
 * of these in declaration order. Both tables give Unknown a rectangle over the whole image, and
 * both are rebuilt on each call, so no state is shared between calls.
 */
package cylelor.logic.service.bodymap;

import cylelor.model.common.Gender;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Declaration order matters because fromCoordinates sorts matches by ordinal. A constant declared
 * earlier beats any later constant whose rectangle also holds the point, and Unknown has to stay
 * last to act as the fallback.
 */
public enum BodyRegion {
    /**
     * Each value is the code, a caret and the description, as in "1^Abdomen" from code "1" and
     * description "Abdomen".
     */
    Abdomen("1^Abdomen", "1", "Abdomen"),
    Acral("2^Acral", "2", "Acral"),
    Arm("3^Arm", "3", "Arm"),
    Back("4^Back", "4", "Back"),
    Buttock("5^Buttock", "5", "Buttock"),
    Chest("6^Chest", "6", "Chest"),
    Ear("7^Ear", "7", "Ear"),
    Eyelid("8^Eyelid", "8", "Eyelid"),
    Finger("10^Finger", "10", "Finger"),
    FingerPalmarAfterFinger("11^Finger palmar (after finger)", "11", "Finger palmar (after finger)"),
    /**
     * Foot comes before FootPlantarAfterFoot, so where their rectangles coincide in the tables
     * below, Foot is the region returned.
     */
    Foot("12^Foot", "12", "Foot"),
    FootPlantarAfterFoot("13^Foot plantar (after foot)", "13", "Foot plantar (after foot)"),
    ForearmElbowAndBelow("14^Forearm (elbow and below)", "14", "Forearm (elbow and below)"),
    Genitalia("15^Genitalia", "15", "Genitalia"),
    Hand("16^Hand", "16", "Hand"),
    HandPalmarAfterHand("17^Hand palmar (after hand)", "17", "Hand palmar (after hand)"),
    LegKneeAndBelow("18^Leg (knee and below)", "18", "Leg (knee and below)"),
    Lip("20^Lip", "20", "Lip"),
    Neck("21^Neck", "21", "Neck"),
    Nose("22^Nose", "22", "Nose"),
    OtherFace("23^Other face", "23", "Other face"),
    Scalp("25^Scalp", "25", "Scalp"),
    Shoulder("26^Shoulder", "26", "Shoulder"),
    Thigh("27^Thigh", "27", "Thigh"),
    Toe("28^Toe", "28", "Toe"),
    ToePlantarAfterToe("29^Toe plantar (after toe)", "29", "Toe plantar (after toe)"),
    /**
     * Unknown's code "-1" does not fit the numbering of the other constants, and its value does
     * not follow the code^description pattern.
     */
    Unknown("", "-1", "Unknown");

    private final String value;
    /**
     * fromCode returns the first constant whose code matches, so a repeated code would hide the
     * later constant.
     */
    private final String code;
    private final String description;

    /**
     * Matches the constant name, not the description, ignoring case. "thigh" gives Thigh, but
     * "Other face" gives null because the name is OtherFace. A null argument also gives null,
     * since equalsIgnoreCase returns false for null.
     */
    public static BodyRegion fromName(String name) {
        for (BodyRegion b : BodyRegion.values()) {
            if (b.name().equalsIgnoreCase(name)) {
                return b;
            }
        }

        // A miss returns null, not Unknown, so callers have to check for null.
        return null;
    }

    /**
     * Compares against the code field. "27" gives Thigh, "-1" gives Unknown, and an unlisted code
     * such as "9", or null, gives null.
     */
    public static BodyRegion fromCode(String code) {
        for (BodyRegion b : BodyRegion.values()) {
            if (b.getCode().equalsIgnoreCase(code)) {
                return b;
            }
        }

        return null;
    }

    /**
     * An axis-aligned rectangle in fractions of the image's width and height, plus a priority z.
     */
    static class BodyMapRegion implements Comparable<BodyMapRegion> {
        private final double x1; // Between 0
        private final double y1; // And 1 (top left corner)
        private final double x2; // Between 0
        private final double y2; // And 1 (bottom right corner)
        /**
         * compareTo orders rectangles by this value. fromCoordinates, however, ranks its matches
         * by enum order and not by z.
         */
        private final double z; // Priority number

        public BodyMapRegion(double x1, double y1, double x2, double y2, double z) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.z = z;
        }

        /**
         * All four bounds are exclusive, so a point exactly on an edge lies outside. On the female
         * map, (0.2, 0.488496436) sits on the shared edge of Abdomen and Thigh and matches
         * neither, which leaves only Unknown.
         */
        boolean contains(double x, double y) {
            return (x > x1) && (x < x2) && (y > y1) && (y < y2);
        }

        @Override
        public int compareTo(BodyMapRegion o) {
            // Sorts ascending by z through Double.compare, so Unknown's z of 0 sorts before the
            // 0.5 used by every other rectangle.
            return Double.compare(this.z, o.z);
        }
    }

    // Coordinates relative to the image map, between 0 and 1
    public static BodyRegion fromCoordinates(Gender gender, double x, double y) {
        // Get region coordinates based on gender
        HashMap<BodyRegion, List<BodyRegion.BodyMapRegion>> map =
            (gender == Gender.FEMALE) ? getFemaleMap() : getMaleMap();

        // Find matching regions
        List<BodyRegion> regions = new LinkedList<>();

        // Checks every rectangle of every region. A region is added once for each rectangle that
        // holds the point, so duplicate or overlapping rectangles add repeats. Repeats do no harm
        // because only the first element after sorting is used. HashMap iteration order is
        // unspecified, and the later sort is what makes the result the same on every run.
        for (Map.Entry<BodyRegion, List<BodyRegion.BodyMapRegion>> entry : map.entrySet()) {
            for (BodyRegion.BodyMapRegion bodyMapRegion : entry.getValue()) {
                if (bodyMapRegion.contains(x, y)) {
                    // Female example at (0.25, 0.5): Genitalia, both Thigh rectangles and Unknown
                    // match, and the sort puts Genitalia (ordinal 13) first. Only points strictly
                    // inside the unit square are sure to match, through Unknown. For any other
                    // point the list stays empty and get(0) throws IndexOutOfBoundsException.
                    regions.add(entry.getKey());
                }
            }
        }

        // Sort in enum declaration order, so Unknown comes last
        Collections.sort(regions);

        // Return the first matching region
        return regions.get(0);
    }

    /**
     * Returns a new HashMap on each call, with fixed-size lists from Arrays.asList. Regions absent
     * from both tables, such as Ear, Lip, Shoulder or Toe, can never come out of fromCoordinates.
     */
    private static HashMap<BodyRegion, List<BodyRegion.BodyMapRegion>> getFemaleMap() {
        HashMap<BodyRegion, List<BodyRegion.BodyMapRegion>> map;
        map = new HashMap<>();

        // Two stacked rectangles. The top edge at 0.318373299 is Chest's bottom edge, so (0.2,
        // 0.3) matches only Chest and Unknown and returns Chest.
        map.put(Abdomen, Arrays.asList(
            new BodyMapRegion(0.16068892, 0.318373299, 0.331143466, 0.438269605, 0.5),
            new BodyMapRegion(0.144264915, 0.438269605, 0.347567472, 0.488496436, 0.5)
        ));

        // Two rectangles for each figure: the left figure covers x below about 0.41 and the right
        // figure x above about 0.58.
        map.put(Arm, Arrays.asList(
            new BodyMapRegion(0.083117631, 0.178833117, 0.160688832, 0.363501296, 0.5),
            new BodyMapRegion(0.330359464, 0.178833117, 0.407930664, 0.363501296, 0.5),
            new BodyMapRegion(0.582947177, 0.178833117, 0.660518377, 0.363501296, 0.5),
            new BodyMapRegion(0.830965998, 0.178833117, 0.908537198, 0.363501296, 0.5)
        ));

        // Back, Buttock and Scalp appear only in the right-hand figure. Chest, Abdomen and
        // Genitalia appear only in the left-hand one.
        map.put(Back, Arrays.asList(
            new BodyMapRegion(0.660511364, 0.172553467, 0.830965909, 0.438269605, 0.5)
        ));

        map.put(Buttock, Arrays.asList(
            new BodyMapRegion(0.644087358, 0.438405703, 0.847389915, 0.533726507, 0.5)
        ));

        map.put(Chest, Arrays.asList(
            new BodyMapRegion(0.160688920, 0.172553467, 0.331143466, 0.318373299, 0.5)
        ));

        // The two left-hand rectangles are listed twice, which only adds repeated matches.
        map.put(Foot, Arrays.asList(
            new BodyMapRegion(0.160688920, 0.881544151, 0.219403054, 0.979709900, 0.5),
            new BodyMapRegion(0.271645241, 0.881544151, 0.330359375, 0.979709900, 0.5),
            new BodyMapRegion(0.772022550, 0.878977722, 0.830736683, 0.977143471, 0.5),
            new BodyMapRegion(0.661066229, 0.878977722, 0.719780362, 0.977143471, 0.5),
            new BodyMapRegion(0.271645241, 0.881544151, 0.330359375, 0.979709900, 0.5),
            new BodyMapRegion(0.160688920, 0.881544151, 0.219403054, 0.979709900, 0.5)
        ));

        // Both rectangles equal right-hand Foot rectangles. Because Foot is declared first, (0.69,
        // 0.9) returns Foot.
        map.put(FootPlantarAfterFoot, Arrays.asList(
            new BodyMapRegion(0.661066229, 0.878977722, 0.719780362, 0.977143471, 0.5),
            new BodyMapRegion(0.772022550, 0.878977722, 0.830736683, 0.977143471, 0.5)
        ));

        map.put(ForearmElbowAndBelow, Arrays.asList(
            new BodyMapRegion(0.057503551, 0.363501458, 0.137388139, 0.478190052, 0.5),
            new BodyMapRegion(0.354444247, 0.363501458, 0.434328835, 0.478190052, 0.5),
            new BodyMapRegion(0.556987926, 0.363501458, 0.636872514, 0.478190052, 0.5),
            new BodyMapRegion(0.854821555, 0.363501458, 0.934706143, 0.478190052, 0.5)
        ));

        map.put(Genitalia, Arrays.asList(
            new BodyMapRegion(0.216619318, 0.488415424, 0.275213068, 0.515149060, 0.5)
        ));

        map.put(Hand, Arrays.asList(
            new BodyMapRegion(0.394919123, 0.478189971, 0.473738548, 0.566443859, 0.5),
            new BodyMapRegion(0.018093839, 0.478189971, 0.096913263, 0.566443859, 0.5)
        ));

        map.put(HandPalmarAfterHand, Arrays.asList(
            new BodyMapRegion(0.517578214, 0.478146225, 0.596397638, 0.566400113, 0.5),
            new BodyMapRegion(0.895296431, 0.478146225, 0.974115856, 0.566400113, 0.5)
        ));

        // The upper leg rectangles start at y 0.644391364, just above where the Thigh rectangles
        // end at 0.644391445. Inside that thin band LegKneeAndBelow (ordinal 16) wins over Thigh
        // (ordinal 23).
        map.put(LegKneeAndBelow, Arrays.asList(
            new BodyMapRegion(0.160688920, 0.742557194, 0.219403054, 0.881544232, 0.5),
            new BodyMapRegion(0.160688920, 0.644391364, 0.227924006, 0.742557113, 0.5),
            new BodyMapRegion(0.263124290, 0.644391364, 0.330359375, 0.742557113, 0.5),
            new BodyMapRegion(0.271645241, 0.742557194, 0.330359375, 0.881544232, 0.5),
            new BodyMapRegion(0.661066229, 0.739990765, 0.719780362, 0.878977803, 0.5),
            new BodyMapRegion(0.661065696, 0.641824935, 0.728300781, 0.739990684, 0.5),
            new BodyMapRegion(0.763501598, 0.641824935, 0.830736683, 0.739990684, 0.5),
            new BodyMapRegion(0.772022550, 0.739990765, 0.830736683, 0.878977803, 0.5)
        ));

        map.put(Neck, Arrays.asList(
            new BodyMapRegion(0.214399858, 0.134124109, 0.277432528, 0.190496436, 0.5),
            new BodyMapRegion(0.714222301, 0.127320480, 0.777254972, 0.183692806, 0.5)
        ));

        map.put(Scalp, Arrays.asList(
            new BodyMapRegion(0.693803267, 0.022898574, 0.797674006, 0.134124109, 0.5)
        ));

        map.put(Thigh, Arrays.asList(
            new BodyMapRegion(0.134277344, 0.488496436, 0.270396839, 0.644391445, 0.5),
            new BodyMapRegion(0.220503374, 0.488496436, 0.356445313, 0.644391445, 0.5),
            new BodyMapRegion(0.643532493, 0.533590489, 0.745183771, 0.641824935, 0.5),
            new BodyMapRegion(0.746293501, 0.533590489, 0.84794478, 0.641824935, 0.5)
        ));

        // Unknown spans the whole interior of the image with z 0. It is the match of last resort,
        // and it wins only when no other region holds the point.
        map.put(Unknown, Arrays.asList(
            new BodyMapRegion(0, 0, 1, 1, 0)
        ));

        return map;
    }

    /**
     * Used for every gender other than FEMALE, null included, because fromCoordinates makes the
     * choice with a single equality test.
     */
    private static HashMap<BodyRegion, List<BodyRegion.BodyMapRegion>> getMaleMap() {
        HashMap<BodyRegion, List<BodyRegion.BodyMapRegion>> map;
        map = new HashMap<>();

        // One rectangle whose top edge equals Chest's bottom edge at y 0.291477641. A point
        // exactly on that line therefore falls through to Unknown.
        map.put(Abdomen, Arrays.asList(
            new BodyMapRegion(0.154385653, 0.291477641, 0.337979403, 0.485255995, 0.5)
        ));

        map.put(Arm, Arrays.asList(
            new BodyMapRegion(0.077237216, 0.188755671, 0.154119318, 0.362443292, 0.5),
            new BodyMapRegion(0.338068182, 0.188755671, 0.414950284, 0.362443292, 0.5),
            new BodyMapRegion(0.574307528, 0.190213869, 0.657404119, 0.363901491, 0.5),
            new BodyMapRegion(0.836381392, 0.190213869, 0.919477983, 0.363901491, 0.5)
        ));

        map.put(Back, Arrays.asList(
            new BodyMapRegion(0.657404119, 0.168988983, 0.836381392, 0.430816591, 0.5)
        ));

        map.put(Buttock, Arrays.asList(
            new BodyMapRegion(0.657404119, 0.430816591, 0.836381392, 0.529974076, 0.5)
        ));

        map.put(Chest, Arrays.asList(
            new BodyMapRegion(0.154385653, 0.170609203, 0.337979403, 0.291477641, 0.5)
        ));

        // Each left-hand rectangle appears twice. The right-hand pair coincides with
        // FootPlantarAfterFoot, and there Foot wins as in the female table.
        map.put(Foot, Arrays.asList(
            new BodyMapRegion(0.147904830, 0.878969540, 0.218217330, 0.976182761, 0.5),
            new BodyMapRegion(0.274680398, 0.878969540, 0.344992898, 0.976182761, 0.5),
            new BodyMapRegion(0.147904830, 0.878969540, 0.218217330, 0.976182761, 0.5),
            new BodyMapRegion(0.274680398, 0.878969540, 0.344992898, 0.976182761, 0.5),
            new BodyMapRegion(0.649325284, 0.888690862, 0.711825284, 0.985904083, 0.5),
            new BodyMapRegion(0.781250000, 0.888690862, 0.843750000, 0.985904083, 0.5)
        ));

        map.put(FootPlantarAfterFoot, Arrays.asList(
            new BodyMapRegion(0.649325284, 0.888690862, 0.711825284, 0.985904083, 0.5),
            new BodyMapRegion(0.781250000, 0.888690862, 0.843750000, 0.985904083, 0.5)
        ));

        map.put(ForearmElbowAndBelow, Arrays.asList(
            new BodyMapRegion(0.052024148, 0.362443292, 0.132990057, 0.464841218, 0.5),
            new BodyMapRegion(0.359907670, 0.362443292, 0.440873580, 0.464841218, 0.5),
            new BodyMapRegion(0.554066051, 0.363901491, 0.635031960, 0.466299417, 0.5),
            new BodyMapRegion(0.857333097, 0.363901491, 0.938299006, 0.466299417, 0.5)
        ));

        map.put(Genitalia, Arrays.asList(
            new BodyMapRegion(0.219371449, 0.477154893, 0.272993608, 0.528353856, 0.5)
        ));

        map.put(Hand, Arrays.asList(
            new BodyMapRegion(0.010830966, 0.464841218, 0.092507102, 0.560434219, 0.5),
            new BodyMapRegion(0.4003906250, 0.464841218, 0.482066761, 0.560434219, 0.5)
        ));

        map.put(HandPalmarAfterHand, Arrays.asList(
            new BodyMapRegion(0.510564631, 0.466299417, 0.592240767, 0.561892417, 0.5),
            new BodyMapRegion(0.900834517, 0.466299417, 0.982510653, 0.561892417, 0.5)
        ));

        // The upper leg rectangles start exactly where the Thigh rectangles end, at y 0.627835386.
        // A point on that edge matches neither region.
        map.put(LegKneeAndBelow, Arrays.asList(
            new BodyMapRegion(0.151811080, 0.733797797, 0.218217330, 0.878969540, 0.5),
            new BodyMapRegion(0.155362216, 0.627835386, 0.221768466, 0.733797797, 0.5),
            new BodyMapRegion(0.272549716, 0.627835386, 0.338955966, 0.733797797, 0.5),
            new BodyMapRegion(0.274680398, 0.733797797, 0.341086648, 0.878969540, 0.5),
            new BodyMapRegion(0.651988636, 0.743519119, 0.718394886, 0.888690862, 0.5),
            new BodyMapRegion(0.657404119, 0.637556708, 0.723810369, 0.743519119, 0.5),
            new BodyMapRegion(0.769975142, 0.637556708, 0.836381392, 0.743519119, 0.5),
            new BodyMapRegion(0.773970170, 0.743519119, 0.840376420, 0.888690862, 0.5)
        ));

        map.put(Neck, Arrays.asList(
            new BodyMapRegion(0.211381392, 0.137880752, 0.280983665, 0.190051847, 0.5),
            new BodyMapRegion(0.713156960, 0.132047959, 0.780628551, 0.178710305, 0.5)
        ));

        map.put(Scalp, Arrays.asList(
            new BodyMapRegion(0.698863636, 0.027057680, 0.794921875, 0.137880752, 0.5)
        ));

        map.put(Thigh, Arrays.asList(
            new BodyMapRegion(0.146484375, 0.485255995, 0.246182528, 0.627835386, 0.5),
            new BodyMapRegion(0.246004972, 0.485255995, 0.347833807, 0.627835386, 0.5),
            new BodyMapRegion(0.649325284, 0.529974076, 0.746892756, 0.637556708, 0.5),
            new BodyMapRegion(0.746138139, 0.529974076, 0.843705611, 0.637556708, 0.5)
        ));

        // Same whole-image fallback as in the female table, so interior points outside every other
        // rectangle still resolve to Unknown.
        map.put(Unknown, Arrays.asList(
            new BodyMapRegion(0, 0, 1, 1, 0)
        ));

        return map;
    }

    /**
     * Enum constructors are implicitly private. Each constant sets its three fields once, and they
     * never change afterwards.
     */
    BodyRegion(String value, String code, String description) {
        this.value = value;
        this.code = code;
        this.description = description;
    }

    /**
     * Returns the combined code^description string. For Unknown this value does not follow that
     * pattern.
     */
    public String getValue() {
        return value;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
