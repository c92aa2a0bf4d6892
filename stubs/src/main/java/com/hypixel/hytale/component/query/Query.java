// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Ref;

import java.util.Arrays;

/** Says which entities a system or a chunk walk sees. */
public interface Query<ECS_TYPE> {
    boolean test(Ref<ECS_TYPE> ref);

    @SafeVarargs
    static <ECS_TYPE> Query<ECS_TYPE> and(Query<ECS_TYPE>... queries) {
        return ref -> Arrays.stream(queries).allMatch(query -> query.test(ref));
    }
}
