/*
 * Runs SendMsg's static calls against a local gateway stub that is started on a free port before
 * each test and stopped after it, so each test sees a balance of 100 and message ids starting at
 * 1. Exact answer strings are checked for sending, balance, password change, an unreachable
 * gateway and main's printed output.
 */
package com.zenmevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.SmsGateway;

public class SendMsgTest {
	private static final String ACCOUNT = "YOUR_ACCOUNT";
	private static final String PASSWORD = "YOUR_PASSWORD";
	private static final String UNREACHABLE = "{codetype:120,sendmsgid:0}";
	private HttpServer gateway;
	private String url;

	@Before
	public void startGateway() throws Exception {
		gateway = SmsGateway.start(0, ACCOUNT, PASSWORD, 100);
		url = "http://127.0.0.1:" + gateway.getAddress().getPort() + "/smsapi/";
	}

	@After
	public void stopGateway() {
		gateway.stop(0);
	}

	@Test
	public void sendBatchTakesOnePerMobileFromTheBalance() {
		// Two mobiles cost one each, so 100 falls to 98, while the whole batch gets the single
		// message id 1.
		assertEquals("{codetype:0,sendmsgid:1}", SendMsg.sendBatch(url + "sendsms", ACCOUNT, PASSWORD, "13000000000,13000000001", "验证码：123456"));
		assertEquals("{codetype:0,balance:98}", SendMsg.getbalance(url + "getbalance", ACCOUNT, PASSWORD).trim());
	}

	@Test
	public void changepwdRefusesTheOldPasswordAfterwards() {
		// The & in the new password reaches the gateway intact only if SendMsg encodes it, because
		// the stub splits parameters on &.
		assertEquals("{codetype:0}", SendMsg.changepwd(url + "changepwd", ACCOUNT, PASSWORD, "new&pwd").trim());
		assertEquals("{codetype:101,sendmsgid:0}", SendMsg.getbalance(url + "getbalance", ACCOUNT, PASSWORD).trim());
		assertEquals("{codetype:0,balance:100}", SendMsg.getbalance(url + "getbalance", ACCOUNT, "new&pwd").trim());
	}

	@Test
	public void getbalanceAnswersTheStartBalance() {
		assertEquals("{codetype:0,balance:100}", SendMsg.getbalance(url + "getbalance", ACCOUNT, PASSWORD).trim());
	}

	@Test
	public void unreachableGatewayAnswersCodetype120() {
		// Nothing listens on the port after this, so both calls fail to connect, and the exact
		// untrimmed string is expected.
		gateway.stop(0);
		assertEquals(UNREACHABLE, SendMsg.sendBatch(url + "sendsms", ACCOUNT, PASSWORD, "13000000000", "hi"));
		assertEquals(UNREACHABLE, SendMsg.getbalance(url + "getbalance", ACCOUNT, PASSWORD));
	}

	@Test
	public void mainSendsTheExampleToTheGatewayInSmsUrl() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setProperty("sms.url", url + "sendsms");
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		// The finally block restores stdout and clears sms.url even if main throws, so later tests
		// are unaffected.
		try {
			SendMsg.main(new String[0]);
		} finally {
			System.setOut(out);
			System.clearProperty("sms.url");
		}
		String answer = printed.toString("UTF-8");
		assertTrue(answer, answer.contains("{codetype:0,sendmsgid:1}"));
	}
}
