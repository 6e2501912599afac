/*
 * Stand-in for the SMS gateway that SendMsg talks to, written from SendMsg's calls alone; it is not the real gateway.
 * Start: java stubs/SmsGateway.java PORT ACCOUNT PASSWORD BALANCE
 * It listens on 127.0.0.1:PORT, holds that one account in memory and answers sendsms, getbalance and changepwd.
 */
package stubs;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SmsGateway implements HttpHandler {
	private final String account;
	private String password;
	private long balance;
	private long lastMsgId;

	private SmsGateway(String account, String password, long balance) {
		this.account = account;
		this.password = password;
		this.balance = balance;
	}

	public static void main(String[] args) throws IOException {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], Long.parseLong(args[3]));
		System.out.println("SMS gateway stand-in listening on " + server.getAddress());
	}

	/**
	 * 在127.0.0.1:port上启动, port为0时取空闲端口
	 */
	public static HttpServer start(int port, String account, String password, long balance) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new SmsGateway(account, password, balance));
		server.start();
		return server;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		addParams(params, exchange.getRequestURI().getRawQuery());
		addParams(params, new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "UTF-8")).readLine());
		String path = exchange.getRequestURI().getPath();
		String answer = answer(path.substring(path.lastIndexOf('/') + 1), params);
		if (answer == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			byte[] body = answer.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	private String answer(String call, Map<String, String> params) {
		if (!"sendsms".equals(call) && !"getbalance".equals(call) && !"changepwd".equals(call)) {
			return null;
		}
		if (!account.equals(params.get("account")) || !password.equals(params.get("password"))) {
			return error(101);
		}
		if ("getbalance".equals(call)) {
			return "{codetype:0,balance:" + balance + "}";
		}
		if ("changepwd".equals(call)) {
			if (isEmpty(params.get("newpassword"))) {
				return error(103);
			}
			password = params.get("newpassword");
			return "{codetype:0}";
		}
		String mobiles = params.get("mobiles");
		String content = params.get("content");
		if (isEmpty(mobiles) || isEmpty(content)) {
			return error(103);
		}
		String[] list = mobiles.split(",");
		if (balance < list.length) {
			return error(102);
		}
		balance -= list.length;
		lastMsgId++;
		for (String mobile : list) {
			System.out.println(lastMsgId + " " + mobile + " " + content);
		}
		return "{codetype:0,sendmsgid:" + lastMsgId + "}";
	}

	private static String error(int codetype) {
		return "{codetype:" + codetype + ",sendmsgid:0}";
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	private static void addParams(Map<String, String> params, String encoded) throws UnsupportedEncodingException {
		if (encoded == null) {
			return;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}
}
