/*
 * An immutable pair of a JSONObject and an rr1, read back through b() and a() respectively.
 */
package com.google.android.gms.internal.ads;

import org.json.JSONObject;

public final class ll1 {
    public final rr1 b;
    public final JSONObject a;

    public final rr1 a() {
        return this.b;
    }

    public final JSONObject b() {
        return this.a;
    }

    public ll1(JSONObject json, rr1 meta) {
        this.a = json;
        this.b = meta;
    }
}
