/*
 * Supplies the component runtime with two components: the ready-made FirebaseMlCommon.COMPONENT
 * and a FirebaseMlCommon.SharedContext that its factory builds from the container's Context.
 */
package com.google.firebase.ml.common.internal;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Dependency;

import java.util.Arrays;
import java.util.List;

/**
 * Registrar to register components for ml-common library.
 */
public class CommonComponentRegistrar implements ComponentRegistrar {

    @Override
    public List<Component<?>> getComponents() {
        Component<?> commonMlKitComponent = FirebaseMlCommon.COMPONENT;
        Component.Builder<FirebaseMlCommon.SharedContext> builder = Component.builder(FirebaseMlCommon.SharedContext.class);
        // The factory may only ask the container for declared dependencies, so without this line
        // container.get(Context.class) below would not be allowed.
        builder.add(Dependency.required(Context.class));
        builder.factory(container -> new FirebaseMlCommon.SharedContext(container.get(Context.class)));
        return Arrays.asList(commonMlKitComponent, builder.build());
    }
}
