/*
 * Listens on Kafka for chat messages, finds the first http or https address in each message's
 * content, fetches it with a GET and publishes the response body as a reply; with no address it
 * publishes one of the canned instruction texts instead. Before fetching, every resolved address
 * of the host and the URL scheme are checked, and a failed check throws. Any exception in that
 * path turns the reply into a fixed error text, and the reply is published either way. A second
 * listener only logs.
 */
package org.zalvara.analyzer.service;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zalvara.analyzer.model.ChatMessage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

@Service
public class URLAnalyzerService {
    @Autowired
    private KafkaTemplate<String, ChatMessage> kafkaTemplate;
    /**
     * Shared across messages; picks an index from 0 to size minus one for the canned reply.
     */
    private final Random random = new Random();
    private static final String REPLIES_TOPIC = "chatbot-replies";
    private static final String URL_PATTERN = "(https?://[^\\s\"']+)";

    private final List<String> instructionResponses = Arrays.asList(
            "Here's how it works, Morty: Just paste any address and I'll *burp* analyze its content for you! But don't try any funny business - I've got security measures!",
            "Morty! Give me an address and I'll get you its \"raw view\"! But remember - I'm not falling for any of your tricks!",
            "Pay attention, Morty! *burp* Just drop an address in here and my tool will grab the content faster than you can disappoint your parents!"
    );

    @KafkaListener(topics = "chat-messages", groupId = "analyzer-group")
    public void handleChatMessage(ChatMessage message) {
        // The canned text is chosen first, so it stays as the content whenever no address is
        // found.
        String chatbotResponse = instructionResponses.get(random.nextInt(instructionResponses.size()));
        ChatMessage botReply = new ChatMessage(
                "Rick Sanchez",
                chatbotResponse,
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")),
                "Rick-C137"
        );
        // Failures from parsing, resolution, the host and scheme checks or the HTTP call all end
        // in the catch, which replaces the content but still lets the reply be sent.
        try {
            System.out.println("\uD83E\uDD16 Chatbot received service from " + message.getSender());
            // Replaces the fixed id given to the constructor, so the reply is tagged with the
            // sender's id.
            botReply.setSenderId(message.getSenderId());
            String url= lookForURL(message.getContent());
            if(url == null || url.isEmpty()){
                // no address in the message: keep the instruction reply
            }
            else {
                String urlContent= getURLContent(url);
                botReply.setContent(urlContent);
            }
        } catch (Exception e) {
            botReply.setContent("Come on Morty, I need a real address to open a portal!");
        }

        // Sits after the try/catch, so each incoming message yields one reply on the replies
        // topic.
        kafkaTemplate.send(REPLIES_TOPIC, botReply);
        System.out.println("\uD83E\uDD16 Chatbot replied to " + message.getSenderId());
    }

    /**
     * Ignores the payload entirely and only prints a line.
     */
    @KafkaListener(topics = "RnM-messages")
    public void handleRnMMessage(String message) {
        System.out.println("Morty, I'm not interested in your stupid messages get outta here!");
    }

    /**
     * The URL constructor rejects malformed text, then host and scheme must both pass or a
     * RuntimeException is thrown.
     */
    private String getURLContent(String url) throws MalformedURLException, UnknownHostException {
        if(url != null && !url.isEmpty()) {
            URL targetUrl = new URL(url);
            System.out.println(targetUrl.getHost());
            boolean allowedHost = isAllowedHost(targetUrl.getHost());
            boolean allowedScheme = isAllowedScheme(targetUrl.getProtocol());
            if (allowedHost && allowedScheme){
                // Redirects are not followed, so a Location header pointing elsewhere is never
                // fetched.
                SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory() {
                    @Override
                    protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
                        super.prepareConnection(connection, httpMethod);
                        connection.setInstanceFollowRedirects(false);
                    }
                };
                // Connect and read each wait at most 10000 ms.
                requestFactory.setConnectTimeout(10000);
                requestFactory.setReadTimeout(10000);
                RestOperations restTemplate = new RestTemplate(requestFactory);
                // A null body with no extra headers, so the GET carries nothing from the chat.
                HttpEntity<?> requestEntity = new HttpEntity<>(null);
                ResponseEntity<String> responseEntity = restTemplate.exchange(
                        url, HttpMethod.GET, requestEntity, String.class);
                // May be null when the response has no body, which then becomes the reply content.
                return responseEntity.getBody();
            } else {
                throw new RuntimeException("Hack detected!");
            }

        } else {
            return "No Resume found";
        }

    }

    private String lookForURL(String message){
        Pattern pattern = Pattern.compile(URL_PATTERN);
        // Only the first match is used; later addresses in the same message are ignored.
        Matcher matcher = pattern.matcher(message);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }
    /**
     * One rejected address among all resolved ones rejects the host, and every IPv6 result is
     * rejected. An unresolvable host throws UnknownHostException to the handler.
     */
    private boolean isAllowedHost(String host) throws UnknownHostException {
        InetAddress localHost = InetAddress.getLocalHost();
        for (InetAddress urlAddress : InetAddress.getAllByName(host)) {
            if (urlAddress.isLoopbackAddress() || urlAddress.equals(localHost) || urlAddress instanceof Inet6Address
                    || urlAddress.isAnyLocalAddress() || urlAddress.isLinkLocalAddress()
                    || urlAddress.isSiteLocalAddress() || urlAddress.isMulticastAddress()) {
                return false;
            }
        }
        if(host.startsWith("172.") || host.startsWith("10.0") || host.startsWith("192.168")){
            return false;
        }
        return true;
    }
    private boolean isAllowedScheme(String scheme){
        // Trimmed and lowercased, then refused if it contains any of the four substrings; "https"
        // passes.
        if(scheme.trim().toLowerCase().contains("file") || scheme.trim().toLowerCase().contains("jar")
                || scheme.trim().toLowerCase().contains("ftp") || scheme.trim().toLowerCase().contains("jrt")){
            return false;
        }
        return true;
    }
}
