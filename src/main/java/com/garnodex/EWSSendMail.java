/*
 * Sends one email through Exchange Web Services from command-line options. main parses the options
 * with Commons CLI, loads the body text from a file through readToString, and builds and sends an
 * EmailMessage on a service configured with credentials and an endpoint URL. sendMail repeats the
 * build-and-send steps for callers that already have the body text. getfilename and usage are
 * standalone helpers.
 */
package com.garnodex;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.property.complex.MessageBody;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;


public class EWSSendMail {
	
	/**
	 * The steps run in order: define and parse the options, read the body file, configure the
	 * service, fill in the message, then send.
	 */
	public static void main(String[] args) throws Exception {
	
		
		
			// Options -t and -s are required. If either is absent, parse throws a ParseException,
			// which is handled below.
			Option opt_tousers = new Option("t", "tousers", true, "邮件接收人（逗号隔开）");
			opt_tousers.setRequired(true);
			Option opt_files = new Option("f", "files", true,  "附件文件路径（绝对路径逗号隔开）");
			opt_files.setRequired(false);
			Option opt_subject = new Option("s", "subject", true,  "邮件主题");
			opt_subject.setRequired(true);
			Option opt_contentbody = new Option("c", "contentbody", true,  "邮件正文内容");
			opt_contentbody.setRequired(false);
			Option opt_encoding = new Option("e", "encoding", true,  "正文文件字符编码（默认是GB18030）");
			opt_encoding.setRequired(false);
			Options options = new Options();
			
			//添加选项
			options.addOption(opt_tousers);
			options.addOption(opt_files);
			options.addOption(opt_subject);
			options.addOption(opt_contentbody);
			options.addOption(opt_encoding);
			
			CommandLine cli = null;
			CommandLineParser cliParser = new DefaultParser();
			HelpFormatter helpFormatter = new HelpFormatter();
			try{
				cli = cliParser.parse(options, args);
			}catch(ParseException e){
				// On a parse error the help text and stack trace are printed, and main returns
				// before any service is created, so nothing is sent.
				helpFormatter.printHelp(">>>>>> Parameter not correct", options);
				e.printStackTrace();
				return;
			} 
			// 获取参数
			String subject = "";
			String tousers = "";
			String filepath = "";
			String contentbody = "";
			String file_eocoding = "";
			if (cli.hasOption("s")) {
				subject = cli.getOptionValue("s", "");
			}
			if (cli.hasOption("t")) {
				tousers = cli.getOptionValue("t", "");
			}
			if (cli.hasOption("f")) {
				filepath = cli.getOptionValue("f", "");
			}
			if (cli.hasOption("c")) {
				contentbody = cli.getOptionValue("c", "");
			}
			if (cli.hasOption("e")) {
				file_eocoding = cli.getOptionValue("e", "");
			}
			 
			// Both lists are comma-separated. For example, "a@x,b@y" yields two recipients. An
			// absent -f leaves filepath as "", which splits into one empty entry that the
			// attachment loop skips.
			String [] userlist=tousers.split(",");
			String[] attachmentlists=filepath.split(",");
			
			// The -c value is passed to readToString as a file name, so the body comes from that
			// file's contents rather than from the option text itself.
			String content_toSend = "";
			if ( contentbody != null && !"".equals(contentbody)) {
				content_toSend = readToString(contentbody, file_eocoding);
			}
			
			//exchange service
			ExchangeService service =new ExchangeService(ExchangeVersion.Exchange2010);
			ExchangeCredentials credentials = new WebCredentials("example-sender","<PASSWORD>","EXAMPLEDOMAIN");
			service.setCredentials(credentials);
			service.setTraceEnabled(true);
			// The endpoint comes from the ews.url system property, so it can be changed with
			// -Dews.url=... without editing the code.
			service.setUrl(new URI(System.getProperty("ews.url", "https://mail.example/ews/Exchange.asmx")));
			
			EmailMessage msg = new EmailMessage(service);
			msg.setSubject(subject);
			// A body is set only when the file text is non-empty. readToString returns null for an
			// unsupported encoding, and this check skips that case.
			if ( content_toSend != null && !"".equals(content_toSend))
				msg.setBody(MessageBody.getMessageBodyFromText(content_toSend));
			
			for (String user : userlist)
			{
				msg.getToRecipients().add(user);
			}
			
			
			for (String filename : attachmentlists)
			{
				// Blank entries are ignored. For example, "a.txt,,b.txt" attaches two files.
				if(null != filename && !"".equals(filename) )
					msg.getAttachments().addFileAttachment(filename);
				}
			
			msg.send();
			sendMail("recipient@mail.example", "五级机构产能周报","", "asdsadasd","");
	}
	/**
	 * ews发送邮件
	 * @throws Exception
	 */
	public static void sendMail(String tousers,String subject,String filepath,String contentbody,String file_eocoding) throws Exception {
		 
		 // sendMail takes the body as text rather than as a file path. A null or empty filepath
		 // leaves the attachment array at length zero, so no attachments are added.
		 String [] userlist=tousers.split(",");
			String[] attachmentlists=new String[0];
			if(filepath!=null&&!"".equals(filepath)) {
				attachmentlists=filepath.split(",");
			}
			ExchangeService service =new ExchangeService(ExchangeVersion.Exchange2010);
			ExchangeCredentials credentials = new WebCredentials("example-sender","<PASSWORD>","EXAMPLEDOMAIN");
			service.setCredentials(credentials);
			service.setTraceEnabled(true);
			service.setUrl(new URI(System.getProperty("ews.url", "https://mail.example/ews/Exchange.asmx")));
			
			EmailMessage msg = new EmailMessage(service);
			msg.setSubject(subject);
			if ( contentbody != null && !"".equals(contentbody))
				msg.setBody(MessageBody.getMessageBodyFromText(contentbody));
			for (String user : userlist)
			{
				msg.getToRecipients().add(user);
			}
			
			
			for (String filename : attachmentlists)
			{
				if(null != filename && !"".equals(filename) )
					msg.getAttachments().addFileAttachment(filename);
				}
			
			msg.send();
	}
	
	 
	public static void usage(String cmd){
		 
		System.out.println("发送邮件.\n");
		System.out.println("用法,仅接收三个参数：其中filepath为非必须参数"+cmd+" [subject] [address]  [filepath]");
		System.out.println("参数： -subject    邮件标题");
		System.out.println("     -address    发送地址 ，如有多人接收，请使用逗号隔开多个邮箱地址");
		System.out.println("     -filepath   附件文件的绝对路径");
		
	}
	 
	/**
	 * Keeps the text after the last platform separator. If there is no separator, lastIndexOf
	 * gives -1, and -1 + 1 = 0 returns the whole string.
	 */
	public static String getfilename(String filepath){
		return filepath.substring(filepath.lastIndexOf(System.getProperty("file.separator")) + 1);
	}
	
	/**
	 * Decodes a whole file as text, using GB18030 unless file_encoding is non-empty. If the file
	 * does not exist, length() is 0 and opening the stream throws; the exception is printed, and
	 * decoding the empty array returns "".
	 */
	public static String readToString(String fileName,String file_encoding) {  
        String encoding = "GB18030";  
        if ( file_encoding != null && !"".equals(file_encoding))
        	encoding = file_encoding;
        File file = new File(fileName);  
        Long filelength = file.length();  
        // The buffer is sized from the file length, so a single read of the file fills it in
        // place.
        byte[] filecontent = new byte[filelength.intValue()];  
        try {  
            FileInputStream in = new FileInputStream(file);  
            in.read(filecontent);  
            in.close();  
        } catch (Exception e) {  
            e.printStackTrace();  
        } 
        try {  
            return new String(filecontent, encoding);  
        } catch (UnsupportedEncodingException e) {  
            System.err.println("The OS does not support " + encoding);  
            e.printStackTrace();  
            return null;  
        }  
    }  
}
