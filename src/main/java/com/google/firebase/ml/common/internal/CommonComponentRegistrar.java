package com.google.firebase.ml.common.internal;

import android.content.Context;

import b.e.a.a.i.g.Rb;
import b.e.b.b.e_2;
import b.e.b.b.j;
import b.e.b.b.r;
import b.e.b.g.a.a.c_2;
import b.e.b.g.a.a.m;

import java.util.List;

/**
 * Registrar to register components for ml-common library.
 */
public class CommonComponentRegistrar implements j {

    /**
     * The list holds the prebuilt component first, then the one assembled from builder.
     */
    @Override
    public List<e_2<?>> getComponents() {
        e_2 commonMlKitComponent = m.c;
        e_2.a_2 builder = e_2.a(m.b_2.class);
        builder.a(r.a(Context.class));
        builder.a(c_2.a);
        return Rb.a(commonMlKitComponent, builder.a());
    }
}
