/*
 * Builds a tuning either from explicit halftone offsets or from a type code whose Companion
 * supplies the notes, reference index and flags. The constructor keeps the given array in
 * declaration order and a sorted copy in halftones. Each getter that takes an activity adds the
 * Settings tuning offset only when offsetEnabled is set and returns a new array or value;
 * getHalftones returns the stored sorted array.
 */
package app.tuning;

import app.helpers.Settings;

import com.dordatia.BillingAdActivity;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Describes a tuning: its keys, the string resources that name it and the halftone offsets of its
 * notes from A4.
 */
public final class Tuning {
    public static final Tuning.Companion companion = new Tuning.Companion((DefaultConstructorMarker)null);
    public String key;
    public String tuningKey;
    public int instrumentNameId;
    public int tuningNameId;
    public int[] halftonesFromA4;
    /**
     * Index into halftonesFromA4, not a halftone value; getReferenceHalftone reads the note there.
     */
    public int referenceIndex;
    public int[] halftones;
    public boolean offsetEnabled;
    public boolean fixed;

    /**
     * Type 1 gives 88 halftones with reference index 48 and the offset off; any other type gives
     * the single halftone 0 at index 0 with the offset on. fixed is false for all types.
     */
    public Tuning(String key, String tuningKey, int instrumentNameId, int tuningNameId, int type) {
        this(key, tuningKey, instrumentNameId, tuningNameId,
                Companion.halftonesOf(companion, type),
                Companion.referenceHalftoneOf(companion, type),
                Companion.usesOffsetOf(companion, type),
                Companion.isFixedOf(companion, type));
    }

    /**
     * activity may be null only when offsetEnabled is false; otherwise checkNotNull throws. E.g.
     * type 1: halftonesFromA4[48] is 0 and no offset applies, so the result is 0.
     */
    public final int getReferenceHalftone(BillingAdActivity activity) {
        int tuningOffset;
        if (offsetEnabled) {
            Intrinsics.checkNotNull(activity);
            tuningOffset = Settings.getTuningOffset(activity);
        } else {
            tuningOffset = 0;
        }
        return halftonesFromA4[referenceIndex] + tuningOffset;
    }

    public final int[] getHalftonesFor(BillingAdActivity activity) {
        int tuningOffset;
        if (offsetEnabled) {
            Intrinsics.checkNotNull(activity);
            tuningOffset = Settings.getTuningOffset(activity);
        } else {
            tuningOffset = 0;
        }

        return shiftHalftones(tuningOffset);
    }

    public final int[] getTunedHalftones(BillingAdActivity activity) {
        int tuningOffset;
        if (offsetEnabled) {
            Intrinsics.checkNotNull(activity);
            tuningOffset = Settings.getTuningOffset(activity);
        } else {
            tuningOffset = 0;
        }

        // Shifts the sorted copy, so the result ascends, unlike getHalftonesFor, which keeps
        // declaration order.
        int[] myArray = halftones;
        int[] tuned = new int[myArray.length];
        int i = 0;

        for(int length = myArray.length; i < length; ++i) {
            tuned[i] = myArray[i] + tuningOffset;
        }

        return tuned;
    }

    public final int[] getHalftones() {
        // Returns the stored sorted array, not a copy; writes to it change this tuning.
        return halftones;
    }

    /**
     * New array in halftonesFromA4 order: {-5, 0, 7} shifted by 2 gives {-3, 2, 9}.
     */
    public final int[] shiftHalftones(int by) {
        int[] myArray = this.halftonesFromA4;
        int[] tuned = new int[myArray.length];
        int i = 0;

        for(int length = myArray.length; i < length; ++i) {
            tuned[i] = myArray[i] + by;
        }

        return tuned;
    }

    public final int getInstrumentNameId() {
        return instrumentNameId;
    }

    public final String getKey() {
        return key;
    }

    public final boolean isFixed() {
        return fixed;
    }

    public final boolean isOffsetEnabled() {
        return offsetEnabled;
    }

    public final int getTuningNameId() {
        return tuningNameId;
    }

    public final String getTuningKey() {
        return tuningKey;
    }

    public Tuning(String key, String tuningKey, int instrumentNameId, int tuningNameId, int[] halftonesFromA4, int referenceIndex, boolean offsetEnabled, boolean fixed) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(tuningKey, "tuningKey");
        Intrinsics.checkNotNullParameter(halftonesFromA4, "halftonesFromA4");
        this.key = key;
        this.tuningKey = tuningKey;
        this.instrumentNameId = instrumentNameId;
        this.tuningNameId = tuningNameId;
        // Kept without copying; halftones is sorted from it only here, so later changes to this
        // array don't reach halftones.
        this.halftonesFromA4 = halftonesFromA4;
        this.referenceIndex = referenceIndex;
        this.offsetEnabled = offsetEnabled;
        this.fixed = fixed;
        this.halftones = CollectionsKt.toIntArray(CollectionsKt.sorted(ArraysKt.asList(halftonesFromA4)));
    }

    /**
     * Leaves fixed out and sets it to true.
     */
    public Tuning(String key, String tuningKey, int instrumentNameId, int tuningNameId, int[] halftonesFromA4, int referenceIndex, boolean offsetEnabled) {
        this(key, tuningKey, instrumentNameId, tuningNameId, halftonesFromA4, referenceIndex, offsetEnabled, true);
    }

    public Tuning(String key, String tuningKey, int instrumentNameId, int tuningNameId, int[] halftonesFromA4, int referenceIndex, boolean offsetEnabled, boolean fixed, int mask, DefaultConstructorMarker marker) {
        // Bit 128 of mask forces fixed to true regardless of the passed value; no other bit has an
        // effect and marker is unused.
        this(key, tuningKey, instrumentNameId, tuningNameId, halftonesFromA4, referenceIndex, offsetEnabled, (mask & 128) != 0 ? true : fixed);
    }

    public static final class Companion {
        public Companion() { }

        // type 1 has 88 notes with A4 at index 48
        public final int referenceHalftone(int type) {
            return type == 1 ? 48 : 0;
        }

        public final int[] halftonesFor(int type) {
            int[] result;
            if (type == 1) {
                result = new int[88];
                int index = 0;

                for(int length = result.length; index < length; ++index) {
                    result[index] = index - 48;
                }
            } else {
                result = new int[]{0};
            }

            return result;
        }

        public final boolean usesOffset(int type) {
            // The offset applies to every type except 1.
            return type != 1;
        }

        public final boolean isFixed(int type) {
            return false;
        }

        /**
         * Static forwarders to the given companion's instance methods, used by the type-based
         * constructor.
         */
        public static final int referenceHalftoneOf(Tuning.Companion companion, int type) {
            return companion.referenceHalftone(type);
        }

        public static final int[] halftonesOf(Tuning.Companion companion, int type) {
            return companion.halftonesFor(type);
        }

        public static final boolean usesOffsetOf(Tuning.Companion companion, int type) {
            return companion.usesOffset(type);
        }

        public static final boolean isFixedOf(Tuning.Companion companion, int type) {
            return companion.isFixed(type);
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
