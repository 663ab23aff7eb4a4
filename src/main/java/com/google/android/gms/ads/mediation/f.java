/*
 * Holds state for a mediated ad: two flags read and written through a(boolean)/a() and
 * b(boolean)/b(), an extras Bundle, a VideoController and two views. The View-taking methods and
 * e() have empty bodies here, so subclasses override them as hooks. d() and h() can also be
 * overridden, while the other accessors are final.
 */
package com.google.android.gms.ads.mediation;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.VideoController;
import com.google.android.gms.internal.baw;

@baw
public class f {

    private boolean g;
    private View e;
    private VideoController videoController;
    protected View d;
    protected boolean b;
    protected boolean a;
    /**
     * Created with the object, so c() returns a non-null bundle unless a subclass replaces it.
     * Callers get this same instance, so their changes to it persist.
     */
    protected Bundle c = new Bundle();

    public void a(View view) {
    }

    public final void a(VideoController controller) {
        this.videoController = controller;
    }

    public final void a(boolean value) {
        this.a = value;
    }

    public final boolean a() {
        return this.a;
    }

    public void b(View view) {
    }

    public final void b(boolean value) {
        this.b = value;
    }

    public final boolean b() {
        return this.b;
    }

    public final Bundle c() {
        return this.c;
    }

    public void c(View view) {
    }

    public View d() {
        return this.d;
    }

    public void e() {
    }

    public final View f() {
        return this.e;
    }

    public final VideoController g() {
        return this.videoController;
    }

    public boolean h() {
        return this.g;
    }
}
