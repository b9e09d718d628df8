/*
 * Fills one QianDao object from element text during a SAX parse: characters joins the text chunks,
 * endElement passes the trimmed text to a setter chosen by element name, and getParsedData returns
 * the object.
 */
package com.garvovik.parse.test;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class QiaoDaoHander extends DefaultHandler {

	private QianDao qiaodao;
	private String temp="";
	private String localName="";
	
	public QianDao getParsedData() {
		return qiaodao;
	}
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		String data = new String(ch,start,length);
		temp += data;
	}
	
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		// Matching is by suffix and the first match wins, so an element named usercode also goes
		// to setCode and one named errmsg to setMsg.
		if(localName.endsWith("code")){
			qiaodao.setCode(temp.trim());
		}else if(localName.endsWith("number")){
			qiaodao.setNumber(temp.trim());
		}else if(localName.endsWith("account")){
			qiaodao.setAccount(temp.trim());
		}else if(localName.endsWith("host")){
			qiaodao.setHost(temp.trim());
		}else if(localName.endsWith("msg")){
			qiaodao.setMsg(temp.trim());
		}else if(localName.endsWith("updateUrl")){
			qiaodao.setUpdateUrl(temp.trim());
		}else if(localName.endsWith("updateType")){
			qiaodao.setUpdateType(temp.trim());
		}
		// The buffer is emptied after every end tag, matched or not, so each element's text starts
		// fresh.
		temp = "";
	}
	@Override
	public void startDocument() throws SAXException {
		qiaodao = new QianDao();
		
	}
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		this.localName = localName;
	}
}
