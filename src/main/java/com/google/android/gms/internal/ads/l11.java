/*
 * Copies each vq update into the z01 state object. While b() has enabled sending and a() has not
 * disabled it, it turns that state into JSON via d.a and has executor c call B0 on the sq0 with
 * "AFMA_updateActiveView". d(true) forces the stored flag a to false whatever update.j holds.
 */
package com.google.android.gms.internal.ads;

import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

import n5.e_2;
import p4.u1_2;

public final class l11 implements wq {
    public final Executor c;
    public final w01 d;
    public final e_2 e;

    public boolean f = false;

    public boolean g = false;

    public final z01 h;
    public sq0 b;

    public l11(Executor executor, w01 jsonBuilder, e_2 clock) {
        z01 state = new z01();
        this.h = state;
        this.c = executor;
        this.d = jsonBuilder;
        this.e = clock;
    }

    private final void f() {
        try {
            final JSONObject json = this.d.a(this.h);
            // Nothing is sent until e() supplies the target, and a JSONException is logged rather
            // than thrown.
            if (this.b != null) {
                this.c.execute(() -> this.b.B0("AFMA_updateActiveView", json));
            }
        } catch (JSONException e) {
            u1_2.l("Failed to call video active view js", e);
        }
    }

    @Override
    public final void u0(vq update) {
        boolean visible;
        if (this.g) {
            visible = false;
        } else {
            visible = update.j;
        }
        z01 state = this.h;
        state.a = visible;
        state.d = this.e.b();
        this.h.f = update;
        if (this.f) {
            f();
        }
    }

    public final void a() {
        this.f = false;
    }

    public final void b() {
        this.f = true;
        f();
    }

    public final void d(boolean ignore) {
        this.g = ignore;
    }

    public final void e(sq0 webView) {
        this.b = webView;
    }
}
