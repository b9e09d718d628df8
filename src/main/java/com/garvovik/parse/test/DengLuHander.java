/*
 * Fills one DengLu object from the text of known XML elements during a SAX parse. startDocument
 * creates the object, characters appends each text chunk to a shared buffer, and endElement passes
 * the trimmed buffer to the setter matching the element name and then empties the buffer.
 * getParsedData returns the object once the parse is done.
 */
package com.garvovik.parse.test;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DengLuHander extends DefaultHandler {
	private DengLu dengLu;
	/**
	 * Text gathered since the last end tag; the parser may deliver one element's text in several
	 * chunks, so they are joined here before use.
	 */
	private String temp="";
	private String localName="";
	
	public DengLu getParsedData() {
		return dengLu;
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
		
		// Names must match exactly, and an unlisted element such as the root has its text dropped
		// by the reset below; for example, <code> 0 </code> calls setCode("0").
		if(localName.equals("code")){
			dengLu.setCode(temp.trim());
		}else if(localName.equals("number")){
			dengLu.setNumber(temp.trim());
		}else if(localName.equals("account")){
			dengLu.setAccount(temp.trim());
		}else if(localName.equals("host")){
			dengLu.setHost(temp.trim());
		}else if(localName.equals("updateUrl")){
			dengLu.setUpdateUrl(temp.trim());
		}else if(localName.equals("updateType")){
			dengLu.setUpdateType(temp.trim());
		}else if(localName.equals("msg")){
			dengLu.setMsg(temp.trim());
		}else if(localName.equals("alipaypartner")){
			dengLu.setAlipaypartner(temp.trim());
		}else if(localName.equals("alipayseller")){
			dengLu.setalipayseller(temp.trim());
		}else if(localName.equals("alipayrsaprivate")){
			dengLu.setalipayrsaprivate(temp.trim());
		}else if(localName.equals("alipayrsapublic")){
			dengLu.setalipayrsapublic(temp.trim());
		}else if(localName.equals("weixinkey")){
			dengLu.setweixinkey(temp.trim());
		}else if(localName.equals("wwwsite")){
			dengLu.setGuangw(temp.trim());
		}else if(localName.equals("tel")){
			dengLu.setKefu(temp.trim());
		}else if(localName.equals("showcallprex")){
			dengLu.setShowPrefix(temp.trim());
		}else if(localName.equals("hidecallprex")){
			dengLu.setHidePrefix(temp.trim());
		}else if(localName.equals("smsshare")){
			dengLu.setSmsshare(temp.trim());
		}else if(localName.equals("weixinshare")){
			dengLu.setWeixinshare(temp.trim());
		}else if(localName.equals("weiboshare")){
			dengLu.setWeiboshare(temp.trim());
		}else if(localName.equals("weixinfriendshare")){
			dengLu.setWeixinfriendshare(temp.trim());
		}
		// Clearing the buffer here keeps one element's text out of the next, and any whitespace
		// that collects between tags is removed by trim.
		temp = "";
	}
	@Override
	public void startDocument() throws SAXException {
		// A new object is made for each document, so a reused handler does not mix results, and
		// getParsedData returns null before any parse.
		dengLu = new DengLu();
		
	}
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		this.localName = localName;
	}
}
