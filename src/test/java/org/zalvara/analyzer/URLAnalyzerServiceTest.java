package org.zalvara.analyzer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.zalvara.analyzer.model.ChatMessage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;

@SpringBootTest(properties = "spring.kafka.consumer.auto-offset-reset=earliest")
@EmbeddedKafka(topics = {"chat-messages", "chatbot-replies", "RnM-messages"},
        bootstrapServersProperty = "spring.kafka.bootstrap-servers")
@ExtendWith(OutputCaptureExtension.class)
class URLAnalyzerServiceTest {
    private static final String REFUSAL = "Come on Morty, I need a real address to open a portal!";

    @Autowired
    private EmbeddedKafkaBroker broker;

    private Producer<Object, String> producer() {
        return new DefaultKafkaProducerFactory<Object, String>(KafkaTestUtils.producerProps(broker)).createProducer();
    }

    private ChatMessage reply(Producer<Object, String> producer, Consumer<Object, String> replies, String content)
            throws Exception {
        producer.send(new ProducerRecord<>("chat-messages", "{\"sender\":\"Morty\",\"content\":\"" + content
                + "\",\"timestamp\":\"10:00:00\",\"senderId\":\"m-1\"}"));
        String json = KafkaTestUtils.getSingleRecord(replies, "chatbot-replies", Duration.ofSeconds(20)).value();
        return new ObjectMapper().readValue(json, ChatMessage.class);
    }

    @Test
    void chatMessageGetsInstructionsPageOrRefusal() throws Exception {
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            byte[] body = "page body".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        String port = String.valueOf(page.getAddress().getPort());
        System.setProperty("http.proxyPort", port);
        try (Producer<Object, String> producer = producer();
                Consumer<Object, String> replies = new DefaultKafkaConsumerFactory<Object, String>(
                        KafkaTestUtils.consumerProps("test", "true", broker)).createConsumer()) {
            broker.consumeFromAnEmbeddedTopic(replies, "chatbot-replies");

            ChatMessage instructions = reply(producer, replies, "hi Rick");
            assertThat(instructions.getSender()).isEqualTo("Rick Sanchez");
            assertThat(instructions.getSenderId()).isEqualTo("m-1");
            assertThat(instructions.getContent()).isIn(
                    "Here's how it works, Morty: Just paste any address and I'll *burp* analyze its content for you! But don't try any funny business - I've got security measures!",
                    "Morty! Give me an address and I'll get you its \"raw view\"! But remember - I'm not falling for any of your tricks!",
                    "Pay attention, Morty! *burp* Just drop an address in here and my tool will grab the content faster than you can disappoint your parents!");

            assertThat(reply(producer, replies, "read http://localhost:" + port + "/x").getContent()).isEqualTo(REFUSAL);
            assertThat(reply(producer, replies, "read http://198.18.0.1/profile").getContent()).isEqualTo("page body");
            try (ServerSocket silent = new ServerSocket(0)) {
                System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
                assertThat(reply(producer, replies, "read http://198.18.0.1/page").getContent()).isEqualTo(REFUSAL);
            }
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            page.stop(0);
        }
    }

    @Test
    void rnmMessageIsDismissed(CapturedOutput output) throws Exception {
        try (Producer<Object, String> producer = producer()) {
            producer.send(new ProducerRecord<>("RnM-messages", "hello Rick"));
        }
        await().atMost(Duration.ofSeconds(20)).untilAsserted(() -> assertThat(output.getOut())
                .contains("Morty, I'm not interested in your stupid messages get outta here!"));
    }
}
