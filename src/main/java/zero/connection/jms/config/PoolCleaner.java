package zero.connection.jms.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Knows the pools of connection configurations that the managers keep, so that they can all be
 * closed when the configuration changes.
 */
public final class PoolCleaner {

    private static final List<Map<String, ?>> pools = new ArrayList<>();

    private PoolCleaner() {
    }

    static synchronized void register(Map<String, ?> pool) {
        pools.add(pool);
    }

    /**
     * Empties every registered pool and forgets them.
     */
    public static synchronized void closeAllCurrentPools() {
        // These are the managers' own cache maps, so clearing them makes each manager read the
        // global context again on its next lookup.
        for (Map<String, ?> pool : pools) {
            pool.clear();
        }
        pools.clear();
    }

}
