// Stand-in for the host platform, written from its callers in this project.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * 描述：锁，本进程内每个 key 同一时刻只有一个持有者（不可重入）
 */
public class DLock {

    /**
     * Locks live in this JVM only, while the platform's DLock is shared across servers.
     */
    private static final Map<String, Semaphore> LOCKS = new ConcurrentHashMap<>();

    private final Semaphore semaphore;

    private boolean locked;

    private DLock(Semaphore semaphore) {
        this.semaphore = semaphore;
    }

    public static DLock create(String key) {
        return new DLock(LOCKS.computeIfAbsent(key, k -> new Semaphore(1)));
    }

    /**
     * 在给定毫秒内等待加锁，超时返回 false
     */
    public boolean tryLock(long millis) {
        try {
            locked = semaphore.tryAcquire(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            locked = false;
        }
        return locked;
    }

    /**
     * 仅释放本对象持有的锁
     */
    public void unlock() {
        if (locked) {
            locked = false;
            semaphore.release();
        }
    }
}
