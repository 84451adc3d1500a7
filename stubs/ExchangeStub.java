// A stand-in for the Exchange server, not the real one: it answers the EWS calls that EWSSendMail
// makes (CreateItem, CreateAttachment, SendItem) on 127.0.0.1 and delivers each mail sent into
// MAILBOX_DIR/N (message.txt and the attachments). Start: java stubs/ExchangeStub.java PORT MAILBOX_DIR
package stubs;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpServer;

public class ExchangeStub {
	static final String M = "http://schemas.microsoft.com/exchange/services/2006/messages";
	static final String T = "http://schemas.microsoft.com/exchange/services/2006/types";

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	public static HttpServer start(int port, File mailbox) throws Exception {
		mailbox.mkdirs();
		Map<String, Element> drafts = new HashMap<>();
		// The stub binds only the loopback address and checks no credentials, whereas a real
		// Exchange server requires callers to authenticate before it serves EWS requests.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/ews/Exchange.asmx", ex -> {
			byte[] answer;
			int status = 200;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Element body = (Element) factory.newDocumentBuilder().parse(ex.getRequestBody())
						.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
				Element request = (Element) body.getElementsByTagNameNS("*", "*").item(0);
				String op = request.getLocalName();
				List<String> replies = new ArrayList<>();
				if (op.equals("CreateItem")) {
					Element msg = first(request, "Message");
					String items = "";
					if (request.getAttribute("MessageDisposition").equals("SendOnly")) {
						deliver(msg, mailbox);
					} else {
						String id = "draft" + (drafts.size() + 1);
						drafts.put(id, msg);
						// Every draft gets the fixed change key ck, and adding attachments leaves
						// it unchanged. On Exchange the change key changes whenever the item is
						// modified.
						items = "<t:Message><t:ItemId Id=\"" + id + "\" ChangeKey=\"ck\"/></t:Message>";
					}
					replies.add("<m:Items>" + items + "</m:Items>");
				} else if (op.equals("CreateAttachment")) {
					String id = ((Element) request.getElementsByTagNameNS(M, "ParentItemId").item(0)).getAttribute("Id");
					Element draft = drafts.get(id);
					NodeList attachments = request.getElementsByTagNameNS(T, "FileAttachment");
					for (int i = 0; i < attachments.getLength(); i++) {
						draft.appendChild(draft.getOwnerDocument().importNode(attachments.item(i), true));
						replies.add("<m:Attachments><t:FileAttachment><t:AttachmentId Id=\"" + id + "-" + i
								+ "\" RootItemId=\"" + id + "\" RootItemChangeKey=\"ck\"/></t:FileAttachment></m:Attachments>");
					}
				} else if (op.equals("SendItem")) {
					deliver(drafts.get(first(request, "ItemId").getAttribute("Id")), mailbox);
					replies.add("");
				} else {
					throw new IllegalArgumentException("not served: " + op);
				}
				StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header/><s:Body><m:"
						+ op + "Response xmlns:m=\"" + M + "\" xmlns:t=\"" + T + "\"><m:ResponseMessages>");
				for (String reply : replies)
					xml.append("<m:" + op + "ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>" + reply + "</m:" + op + "ResponseMessage>");
				answer = xml.append("</m:ResponseMessages></m:" + op + "Response></s:Body></s:Envelope>").toString().getBytes("UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
				status = 500;
				answer = e.toString().getBytes("UTF-8");
			}
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			ex.sendResponseHeaders(status, answer.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		return server;
	}

	static Element first(Element parent, String name) {
		return (Element) parent.getElementsByTagNameNS(T, name).item(0);
	}

	static String text(Element parent, String name) {
		Element e = first(parent, name);
		return e == null ? "" : e.getTextContent();
	}

	static void deliver(Element msg, File mailbox) throws Exception {
		File dir = new File(mailbox, String.valueOf(mailbox.list().length + 1));
		dir.mkdirs();
		List<String> recipients = new ArrayList<>();
		NodeList addresses = first(msg, "ToRecipients").getElementsByTagNameNS(T, "EmailAddress");
		for (int i = 0; i < addresses.getLength(); i++)
			recipients.add(addresses.item(i).getTextContent());
		String to = String.join(", ", recipients), subject = text(msg, "Subject");
		Files.write(new File(dir, "message.txt").toPath(),
				("To: " + to + "\nSubject: " + subject + "\n\n" + text(msg, "Body")).getBytes("UTF-8"));
		NodeList attachments = msg.getElementsByTagNameNS(T, "FileAttachment");
		for (int i = 0; i < attachments.getLength(); i++) {
			Element a = (Element) attachments.item(i);
			Files.write(new File(dir, text(a, "Name")).toPath(), Base64.getMimeDecoder().decode(text(a, "Content")));
		}
		System.out.println("delivered " + dir + ": " + subject + " to " + to);
	}
}
