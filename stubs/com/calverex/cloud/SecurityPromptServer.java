package com.calverex.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the cloud's prompt API (a licence check). It always refuses: every request gets
 * {"success":true,"result":{"success":false,"validateMsg":[piece...]}}.
 * Usage: SecurityPromptServer PORT PIECE...
 */
public class SecurityPromptServer {

    public static void main(String[] args) throws IOException {
        JsonArray pieces = new JsonArray();
        for (int i = 1; i < args.length; i++) {
            pieces.add(args[i]);
        }
        JsonObject result = new JsonObject();
        result.addProperty("success", false);
        result.add("validateMsg", pieces);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.add("result", result);
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getProtocol());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("SecurityPromptServer listening on 127.0.0.1:" + args[0]);
    }
}
