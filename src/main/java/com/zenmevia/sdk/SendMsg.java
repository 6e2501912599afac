/*
 * Client for an HTTP SMS gateway that sends messages, changes the account password and queries the
 * balance. Sending resolves the relative path "sendsms" against the given URL and posts form
 * fields through commons-httpclient, URL-decoding the UTF-8 reply. The password and balance calls
 * put URL-encoded query parameters on the URL and POST an empty body through conurl. Both request
 * paths turn connection errors into the same fixed error string, and no state is shared between
 * calls.
 */
package com.zenmevia.sdk;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

public class SendMsg {
	/**
	 * 发送接口
	 * @return 返回值 是json格式的返回值 具体字段请看文档
	 */
	public static String sendBatch(String sendUrl,String account,String password,String mobile,String content){
		// Stays empty only if send throws past its own handler, for example while creating the
		// client.
		String result = "";
		try {
			result = send(sendUrl,account,password,mobile,content);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 修改密码的接口
	 * @param newpwd 新密码
	 * @return 返回值是json格式的返回值 具体字段请看文档
	 */
	public static String changepwd(String sendUrl,String account,String password,String newpwd){
		// 返回值
		String result = null;
		// 创建StringBuffer对象用来操作字符串
		StringBuffer sbf = new StringBuffer();
		// 参数拼接在url上，通过POST请求调用接口
		String httpArg = "account=" + encodeParam(account) + "&password=" + encodeParam(password) + "&newpassword=" + encodeParam(newpwd);
		// The caller's URL is used as-is, so it should carry no query string of its own.
		sendUrl = sendUrl + "?" + httpArg;
		result = conurl(sendUrl,result,sbf);
		return result;
	}
	
	/**
	 * sdk查询余额接口，参数拼接在url上
	 * 
	 * @return 返回值是json格式的返回值 具体字段请看文档
	 */
	public static String getbalance(String sendUrl,String account,String password){
		// 返回值
		String result = null;
		// 创建StringBuffer对象用来操作字符串
		StringBuffer sbf = new StringBuffer();
		// 参数拼接在url上，通过POST请求调用接口
		String httpArg = "account=" + encodeParam(account) + "&password=" + encodeParam(password);
		sendUrl = sendUrl + "?" + httpArg;
		result = conurl(sendUrl,result,sbf);
		return result;
	}
	
	/**
	 * sdk调用短信接口 post方式请求
	 * 
	 * @return String 结构为 json格式 具体字段请看文档
	 */
	private static String send(String sendUrl,String account,String password,
			String mobile,String content) throws Exception {
		HttpClient client = new HttpClient();
		PostMethod method = new PostMethod();

		String ret = "";

		try {
			URI base = new URI(sendUrl, false);// sendUrl为调用的host
			method.setURI(new URI(base, "sendsms", false));// sendsms为 发短信接口的请求地址
			method.setRequestBody(new NameValuePair[] {
					new NameValuePair("account", account),
					new NameValuePair("password", password),
					new NameValuePair("mobiles", mobile),
					new NameValuePair("content", content) });
			
			method.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, "utf-8");//设置请求参数编码格式
			int result = client.executeMethod(method);//请求调用接口

			// Any status other than 200 yields the same fallback as a connection failure.
			if (result == HttpStatus.SC_OK) {//调用成功
				InputStream in = method.getResponseBodyAsStream();
				// 获取返回字符串
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len;
				while ((len = in.read(buffer)) != -1) {
					baos.write(buffer, 0, len);
				}
				// The text is URL-decoded after byte decoding, so "%7B" becomes "{" and a literal
				// "+" becomes a space.
				ret = URLDecoder.decode(baos.toString("UTF-8"), "UTF-8");//根据发送的字符集来解码返回值
			} else {
				ret = "{codetype:120,sendmsgid:0}";
			}
		} catch (Exception e) {
			ret = "{codetype:120,sendmsgid:0}";//返回连接发生错误
		} finally {
			// Runs on success and failure alike, so the connection is released even after an
			// exception.
			method.releaseConnection();
		}
		return ret;
	}
	
	private static String encodeParam(String value) {
		try {
			// String.valueOf turns null into the text "null", which is then sent; for example "a
			// b&c" encodes as "a+b%26c".
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * 创建conurl连接
	 */
	private static String conurl(String sendUrl,String result,StringBuffer sbf) {
		HttpURLConnection connection = null;
		BufferedReader reader = null;
		try {
			URL url = new URL(sendUrl);
			connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("POST");
			connection.connect();
			// HttpURLConnection throws here for 4xx and 5xx responses, which sends those cases to
			// the fallback below.
			InputStream is = connection.getInputStream();
			reader = new BufferedReader(new InputStreamReader(is,
					"UTF-8"));
			String strRead = null;
			while ((strRead = reader.readLine()) != null) {
				sbf.append(strRead);
				// readLine strips line endings, so each line gets "\r\n" back and a non-empty
				// reply ends with it.
				sbf.append("\r\n");
			}
			result = sbf.toString();
		} catch (Exception e) {
			// 连接发生异常
			result = "{codetype:120,sendmsgid:0}";
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(reader);
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}
	
	public static void main(String[] args) throws UnsupportedEncodingException {
		// The system property sms.url overrides the default, whose trailing "sendsms" survives
		// resolution in send.
		String url = System.getProperty("sms.url", "http://sms.example:8080/smsapi/sendsms");
		String account = "YOUR_ACCOUNT";
		String password = "YOUR_PASSWORD";
		String mobile = "13000000000";
		String content = "您当前的验证码是：123456";
		String str = SendMsg.sendBatch(url,account,password, mobile,content);
		System.out.println(str);
	}
}
