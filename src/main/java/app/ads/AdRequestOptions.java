/*
 * Holds ad request settings that are fixed once built, filled through the nested mutable Builder.
 * Callers chain setters on a Builder, then build() passes that builder to the constructor, which
 * copies each value once through the Builder's static getters into final fields. A setter never
 * called leaves its default: enabled false, orientation -1, position 0, customControls false,
 * mediaAspectRatio 1, flag false, payload null. Setter calls made on the same builder after
 * build() do not change an instance already built. The payload reference is copied, so the built
 * options and the builder share the same x_2 object.
 */
package app.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import e4.x_2;

public final class AdRequestOptions {

    public final int mediaAspectRatio;

    public final int orientation;

    public final int position;

    /**
     * Null unless setPayload was called on the builder before build().
     */
    public final x_2 payload;

    public final boolean customControls;

    public final boolean enabled;

    public final boolean flag;

    /**
     * Only the first argument is read; build() always passes null for the second.
     */
    public AdRequestOptions(
            @NonNull Builder options,
            // This specifies a synthetic argument, which we do not use.
            @Nullable AdRequestOptionsMarker ignored
    ) {
        this.enabled = Builder.getEnabled(options);
        this.orientation = Builder.getOrientation(options);
        this.position = Builder.getPosition(options);
        this.customControls = Builder.getCustomControls(options);
        this.mediaAspectRatio = Builder.getMediaAspectRatio(options);
        this.payload = Builder.getPayload(options);
        this.flag = Builder.getFlag(options);
    }

    public final int getMediaAspectRatio() {
        return this.mediaAspectRatio;
    }

    public final int getOrientation() {
        return this.orientation;
    }

    public final int getPosition() {
        return this.position;
    }

    public final x_2 getPayload() {
        return this.payload;
    }

    public final boolean getCustomControls() {
        return this.customControls;
    }

    public final boolean getEnabled() {
        return this.enabled;
    }

    public final boolean getFlag() {
        return this.flag;
    }

    public static final class Builder {

        public boolean enabled = false;

        /**
         * Orientation defaults to -1, unlike position, which defaults to 0.
         */
        public int orientation = -1;

        public int position = 0;

        public boolean customControls = false;

        /**
         * Aspect ratio defaults to 1 rather than 0.
         */
        public int mediaAspectRatio = 1;

        public boolean flag = false;

        /**
         * No initializer, so this stays null until setPayload is called.
         */
        public x_2 payload;

        public Builder() {
        }

        /**
         * The static getters below are how the constructor reads the builder's values.
         */
        public static int getMediaAspectRatio(@NonNull Builder builder) {
            return builder.mediaAspectRatio;
        }

        public static int getOrientation(@NonNull Builder builder) {
            return builder.orientation;
        }

        public static int getPosition(@NonNull Builder builder) {
            return builder.position;
        }

        public static x_2 getPayload(@NonNull Builder builder) {
            return builder.payload;
        }

        public static boolean getCustomControls(@NonNull Builder builder) {
            return builder.customControls;
        }

        public static boolean getEnabled(@NonNull Builder builder) {
            return builder.enabled;
        }

        public static boolean getFlag(@NonNull Builder builder) {
            return builder.flag;
        }

        @NonNull
        public final AdRequestOptions build() {
            // Each call makes a new instance from the builder's current values, so one builder can
            // produce several options objects.
            return new AdRequestOptions(this, null);
        }

        @NonNull
        public final Builder setMediaAspectRatio(int mediaAspectRatio) {
            this.mediaAspectRatio = mediaAspectRatio;
            return this;
        }

        @NonNull
        public final Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        @NonNull
        public final Builder setPosition(int position) {
            this.position = position;
            return this;
        }

        @NonNull
        public final Builder setFlag(boolean flag) {
            this.flag = flag;
            return this;
        }

        @NonNull
        public final Builder setCustomControls(boolean customControls) {
            this.customControls = customControls;
            return this;
        }

        @NonNull
        public final Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * Each setter returns this, so calls can be chained before build().
         */
        @NonNull
        public final Builder setPayload(@NonNull x_2 payload) {
            this.payload = payload;
            return this;
        }
    }
}
