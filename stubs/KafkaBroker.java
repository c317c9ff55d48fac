// Stand-in for the Kafka server: starts spring-kafka-test's one-process broker (with its ZooKeeper)
// on localhost:9092 with the service's three topics, and stays up until killed.
import org.springframework.kafka.test.EmbeddedKafkaZKBroker;

public class KafkaBroker {
    public static void main(String[] args) throws Exception {
        EmbeddedKafkaZKBroker broker = new EmbeddedKafkaZKBroker(1, false,
                "chat-messages", "chatbot-replies", "RnM-messages").kafkaPorts(9092);
        broker.afterPropertiesSet();
        System.out.println("Kafka broker up at " + broker.getBrokersAsString());
        Thread.currentThread().join();
    }
}
