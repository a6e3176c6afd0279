// Stand-in for the hosting platform's message queue: in-memory queues that a test can read.
package kd.bos.mq;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    private final Map<String, ConcurrentLinkedQueue<Object>> queues = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(queue(region, queue));
    }

    public ConcurrentLinkedQueue<Object> queue(String region, String queue) {
        return queues.computeIfAbsent(region + "/" + queue, k -> new ConcurrentLinkedQueue<>());
    }
}
