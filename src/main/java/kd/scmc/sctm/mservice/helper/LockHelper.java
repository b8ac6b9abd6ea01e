/*
 * Builds distributed locks from key strings, acquires a list of them all-or-nothing, and releases
 * them. Callers pass createDLocks output to tryDLocks and, after it returns true, release the same
 * list with unDLocks; on a false return the locks already taken have been released.
 */
package kd.scmc.sctm.mservice.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dlock.DLock;

/**
 * 描述：分布式锁辅助器
 */
public class LockHelper {

    public static List<DLock> createDLocks(List<String> keys) {

        if (DealServiceParamHelper.isNullValue(keys)) {
            // Callers get null here, not an empty list.
            return null;
        }

        int size = keys.size();
        List<DLock> dLocks = new ArrayList<>(size);
        for (String key : keys) {
            DLock dLock = DLock.create(key);
            dLocks.add(dLock);
        }

        return dLocks;
    }

    /**
     * 描述：依次加锁，任一加锁失败时释放已获得的锁并返回 false；超时为空时默认一分钟
     */
    public static boolean tryDLocks(List<DLock> dLocks, Long timeoutMillis) {

        boolean isTry = true;
        if (DealServiceParamHelper.isNullValue(dLocks)) {
            return isTry;
        }

        long time = 0;
        if (timeoutMillis == null) {
            // Default wait is 60000 ms.
            time = 1 * 60 * 1000;
        } else {
            time = timeoutMillis.longValue();
        }

        List<DLock> acquiredLocks = new ArrayList<>(dLocks.size());

        for (DLock dLock : dLocks) {
            // Each lock gets the full wait, so three locks may block up to three times the
            // timeout.
            if (!dLock.tryLock(time)) {
                // Only locks taken in this call are released; the lock that failed is not
                // unlocked.
                unDLocks(acquiredLocks);
                isTry = false;
                break;
            }

            acquiredLocks.add(dLock);

        }

        return isTry;
    }

    public static void unDLocks(List<DLock> dLocks) {

        if (DealServiceParamHelper.isNullValue(dLocks)) {
            return;
        }

        // Unlocks in list order.
        for (DLock dLock : dLocks) {
            dLock.unlock();
        }
    }
}
