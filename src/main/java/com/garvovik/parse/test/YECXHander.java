/*
 * Fills one YECX object from element text during a SAX parse: characters joins the text chunks,
 * endElement passes the trimmed text to the setter picked by element name, and getParsedData
 * returns the object.
 */
package com.garvovik.parse.test;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class YECXHander extends DefaultHandler {

	private YECX yecx;
	private String temp="";
	private String localName="";
	
	public YECX getParsedData() {
		return yecx;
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
		
		// Matching is by suffix and the first match wins, so an element named invalid also reaches
		// setValid, and any name ending in code reaches setCode.
		if(localName.endsWith("code")){
			yecx.setCode(temp.trim());
		}else if(localName.endsWith("balance")){
			yecx.setBalance(temp.trim());
		}else if(localName.endsWith("valid")){
			yecx.setValid(temp.trim());
		}else if(localName.endsWith("series")){
			yecx.setSeries(temp.trim());
		}else if(localName.endsWith("grade")){
			yecx.setGrade(temp.trim());
		}else if(localName.endsWith("integral")){
			yecx.setIntegral(temp.trim());
		}else if(localName.endsWith("consumptionbonuspoint")){
			yecx.setConsumptionbonuspoint(temp.trim());
		}else if(localName.endsWith("exchange")){
			yecx.setExchange(temp.trim());
		}
		temp = "";
	}
	@Override
	public void startDocument() throws SAXException {
		// A new object is made for each document, and getParsedData returns null before any parse.
		yecx = new YECX();
		
	}
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		this.localName = localName;
	}
}
