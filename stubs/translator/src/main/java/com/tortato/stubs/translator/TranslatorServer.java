/*
 * Runs two servers that share one set of issued tokens: a client must first obtain a token from
 * the HTTPS endpoint and then send it as a Bearer header to the HTTP endpoint, and only the first
 * letter's case survives each glossary swap.
 */
package com.tortato.stubs.translator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tortato.stubs.marketplace.StandInCertificate;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * STAND-IN for the machine-translation web service the translation library calls, which can't be
 * had here. Over HTTPS it answers the token request (POST /v2/OAuth2-13, form grant_type,
 * client_id, client_secret, scope) for the client it was started with, and over HTTP the
 * translation (GET /V2/Ajax.svc/Translate?from=..&to=..&text=.., header "Authorization: Bearer
 * &lt;token&gt;") for the tokens it issued: each word found in its small glossary of the language
 * pair is replaced, everything else is kept, and the result is a JSON string.
 *
 * Start: TranslatorServer &lt;address&gt; &lt;httpPort&gt; &lt;httpsPort&gt; &lt;clientId&gt; &lt;clientSecret&gt;
 */
public class TranslatorServer {

    private static final Pattern WORD = Pattern.compile("\\p{L}+");
    private static final Map<String, Map<String, String>> GLOSSARIES = Map.of(
            "en>fr", Map.ofEntries(Map.entry("the", "le"), Map.entry("a", "un"), Map.entry("shop", "boutique"),
                    Map.entry("sells", "vend"), Map.entry("fresh", "frais"), Map.entry("bread", "pain"),
                    Map.entry("every", "chaque"), Map.entry("morning", "matin"), Map.entry("and", "et"),
                    Map.entry("best", "meilleurs"), Map.entry("cakes", "gâteaux"), Map.entry("cake", "gâteau"),
                    Map.entry("hello", "bonjour"), Map.entry("world", "monde"), Map.entry("services", "services")),
            "en>de", Map.of("the", "der", "a", "ein", "shop", "Laden", "bread", "Brot", "and", "und",
                    "hello", "hallo", "world", "Welt"));

    private final ObjectMapper mapper = new ObjectMapper();
    private final String clientId;
    private final String clientSecret;
    /**
     * No entry is ever removed from this set, so unlike the real service, whose access tokens
     * expire after the 600 seconds this answer also names, a token issued here stays valid until
     * the process ends.
     */
    private final Set<String> tokens = new HashSet<String>();

    public TranslatorServer(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("Usage: TranslatorServer <address> <httpPort> <httpsPort> <clientId> <clientSecret>");
            System.exit(2);
        }
        TranslatorServer translator = new TranslatorServer(args[3], args[4]);
        translator.start(new InetSocketAddress(args[0], Integer.parseInt(args[1])),
                new InetSocketAddress(args[0], Integer.parseInt(args[2])), new File("target/stand-in"));
        System.out.println("Translation stand-in listening on " + args[0] + " ports " + args[1] + " and " + args[2]);
    }

    /**
     * The translation over HTTP and the token over HTTPS, with the stand-in certificate kept in the
     * given folder.
     */
    public HttpServer[] start(InetSocketAddress http, InetSocketAddress https, File certificateFolder) throws Exception {
        HttpServer plain = HttpServer.create(http, 0);
        plain.createContext("/V2/Ajax.svc/Translate", this::translate);
        plain.start();
        HttpsServer secure = HttpsServer.create(https, 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(
                StandInCertificate.serverContext(StandInCertificate.keyStore(certificateFolder))));
        secure.createContext("/v2/OAuth2-13", this::token);
        secure.start();
        return new HttpServer[] { plain, secure };
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private void answer(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> request = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!"client_credentials".equals(request.get("grant_type")) || !clientId.equals(request.get("client_id"))
                || !clientSecret.equals(request.get("client_secret"))) {
            answer(exchange, 400, Map.of("error", "invalid_client"));
            return;
        }
        String token = "stand-in-" + UUID.randomUUID();
        synchronized (tokens) {
            tokens.add(token);
        }
        answer(exchange, 200, Map.of("token_type", "http://schemas.xmlsoap.org/ws/2009/11/swt-token-profile-1.0",
                "access_token", token, "expires_in", "600", "scope", String.valueOf(request.get("scope"))));
    }

    private void translate(HttpExchange exchange) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        boolean known;
        synchronized (tokens) {
            known = tokens.contains(authorization.replaceFirst("^Bearer ", ""));
        }
        if (!known) {
            answer(exchange, 401, "ArgumentException: The incoming token is invalid");
            return;
        }
        Map<String, String> query = form(String.valueOf(exchange.getRequestURI().getRawQuery()));
        answer(exchange, 200, translate(query.get("text"), query.get("from"), query.get("to")));
    }

    static String translate(String text, String from, String to) {
        Map<String, String> glossary = GLOSSARIES.getOrDefault(from + ">" + to, Map.of());
        Matcher words = WORD.matcher(text == null ? "" : text);
        StringBuilder translated = new StringBuilder();
        while (words.find()) {
            String word = words.group();
            String replacement = glossary.getOrDefault(word.toLowerCase(), word);
            if (Character.isUpperCase(word.charAt(0))) {
                replacement = Character.toUpperCase(replacement.charAt(0)) + replacement.substring(1);
            }
            words.appendReplacement(translated, Matcher.quoteReplacement(replacement));
        }
        words.appendTail(translated);
        return translated.toString();
    }
}
