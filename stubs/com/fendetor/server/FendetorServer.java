package com.fendetor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Stand-in for the Fendetor server, a payment service that is not rebuilt: an HTTP server on a
 * free loopback port, serving the accounts it is given.
 */
public class FendetorServer implements HttpHandler {

    private static class Account {
        String currencyCode;
        double balance;
        Double startedDebit;
    }

    // by key id and key
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final HttpServer server;

    public FendetorServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/", this);
        server.start();
    }

    public void handle(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        int status;
        try {
            status = answer(exchange.getRequestURI().getPath().substring(4), new JSONObject(
                    new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next()), answer);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes("UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public synchronized void addAccount(String secretKeyId, String secretKey, double balance, String currencyCode) {
        Account account = new Account();
        account.balance = balance;
        account.currencyCode = currencyCode;
        accounts.put(secretKeyId + "\n" + secretKey, account);
    }

    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/v1";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized int answer(String path, JSONObject request, JSONObject answer) throws JSONException {
        Account account = accounts.get(request.getString("secretKeyId") + "\n" + request.getString("secretKey"));
        if (account == null) {
            return fail(answer, 401, "unknown key pair");
        }
        if (path.equals("balance")) {
            answer.put("balance", account.balance);
            answer.put("currencyCode", account.currencyCode);
        } else if (path.equals("debit/start")) {
            double amount = request.getDouble("amount");
            boolean enabled = amount <= account.balance && account.currencyCode.equals(request.getString("currencyCode"));
            if (enabled) {
                account.startedDebit = amount;
            }
            answer.put("enabled", enabled);
        } else if (account.startedDebit == null) {
            return fail(answer, 409, "no debit started");
        } else {
            if (path.equals("debit/complete")) {
                account.balance -= account.startedDebit;
            }
            account.startedDebit = null;
            answer.put("enabled", true);
        }
        return 200;
    }

    private static int fail(JSONObject answer, int code, String message) throws JSONException {
        answer.put("code", code);
        answer.put("message", message);
        return code;
    }
}
