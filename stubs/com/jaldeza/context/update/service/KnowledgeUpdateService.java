/*
 * Stand-in for the knowledge update service (the maker's remote service, not to be had) that
 * engine.knowledge.ContextKnowledgeLoader loads from when given its bare URL: a local HTTP server
 * (com.sun.net.httpserver) over a folder of knowledge files (*.xml, in name order). It answers
 *   GET /seed, GET /update   an index <context-knowledge> with one <import uri="/knowledge/<yyyyMM>/<file>"
 *                            checksum="<SHA-1>"/> per file (the loader skips a file whose checksum it loaded last)
 *   GET /check               an empty body
 *   GET /knowledge/<yyyyMM>/<file>   the file
 * each with the headers X-Context-Build-Id ("stub") and X-Context-Repository-Release (8 hex digits of the
 * files' checksums, so it changes when a file does); <yyyyMM> is the file's month of change. Else 404.
 * Usage: KnowledgeUpdateService <port> <folder> (port 0: any free port)
 */
package com.jaldeza.context.update.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class KnowledgeUpdateService {

    private final File folder;
    private final HttpServer server;

    public KnowledgeUpdateService(int port, File folder) throws IOException {
        this.folder = folder;
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        new KnowledgeUpdateService(Integer.parseInt(args[0]), new File(args[1])).start();
        System.out.println("Knowledge update service on http://localhost:" + args[0] + " serving " + args[1]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".xml"));
        Arrays.sort(files);
        StringBuilder index = new StringBuilder("<context-knowledge>\n");
        StringBuilder checksums = new StringBuilder();
        byte[] body = null;
        for (File file : files) {
            String uri = "/knowledge/" + new SimpleDateFormat("yyyyMM").format(new Date(file.lastModified())) + "/" + file.getName();
            String checksum = sha1(Files.readAllBytes(file.toPath()));
            index.append("  <import uri=\"").append(uri).append("\" checksum=\"").append(checksum).append("\"/>\n");
            checksums.append(checksum);
            if (path.equals(uri)) {
                body = Files.readAllBytes(file.toPath());
            }
        }
        if ("/seed".equals(path) || "/update".equals(path)) {
            body = index.append("</context-knowledge>\n").toString().getBytes(StandardCharsets.UTF_8);
        } else if ("/check".equals(path)) {
            body = new byte[0];
        }
        exchange.getResponseHeaders().set("X-Context-Build-Id", "stub");
        exchange.getResponseHeaders().set("X-Context-Repository-Release", sha1(checksums.toString().getBytes(StandardCharsets.UTF_8)).substring(0, 8));
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    private static String sha1(byte[] bytes) {
        try {
            return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
