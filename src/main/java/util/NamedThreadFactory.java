package util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread after the pool and a running number.
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String name;
    private final AtomicInteger number = new AtomicInteger(1);

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, name + "-" + number.getAndIncrement());
    }
}
