/*
 * Builds a list of vpnServiceseting entries from the service XML as SAX callbacks arrive.
 * startElement opens an entry for each service element and records the current tag, and characters
 * routes text to the setter for that tag. endElement appends the finished entry and clears the
 * tag. The entry under construction and the current tag persist between callbacks, so the order of
 * the callbacks matters.
 */
package org.strongswan.android.vpnwork.VpnUtils;

import android.util.Log;

import java.util.ArrayList;

import org.strongswan.android.vpnwork.VpnModel.vpnServiceseting;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXXmlContentHandler extends DefaultHandler {
    private ArrayList<vpnServiceseting>  data ;//用于存放解析出的服务对象
    private vpnServiceseting service;//当前正在解析的服务对象
    private  String tagName;//当前读取到的标签名
    private String text;//当前标签已读到的内容

    /**
     * Returns the list from the last parse, or null if no document has been started on this
     * handler.
     */
    public ArrayList<vpnServiceseting> getServices() {

        return data;
    }

    @Override
    public void startDocument() throws SAXException {
        // The list is created fresh at each document start, so getServices returns null until a parse
        // has begun.
        data= new ArrayList<vpnServiceseting>();

        Log.e("SAXXmlContentHandler","开始解析XML文件");
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        Log.e("SAXXmlContentHandler","读取标签");
        tagName = localName;
        text = "";
        //  服务对象的创建

        if (tagName.equals("service")) {
            service = new vpnServiceseting();
            // The first attribute of each service element is taken as the id by position, not by
            // name, and must parse as an integer.
            service.setId(Integer.parseInt(attributes.getValue(0)));

        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        Log.e("SAXXmlContentHandler","根据tagName获取标签的内容");
        // 标签体的内容获取
        if (tagName!=null) {
            // SAX may split one element's text over several calls, so the chunks are joined.
            text = text + new String(ch,start,length);
            // Each chunk re-sets the field with all the text joined so far, so after the last
            // chunk the field holds the element's whole text, surrounding whitespace included.
            if(tagName.equals("geteway")) {
                service.setGetway(text);
            }  else if(tagName.equals("Name")){
                service.setName(text);
            }else if(tagName.equals("UserCertificateAlias")){
                service.setUserCertificateAlias(text);
            }else if(tagName.equals("CertificateAlias")){
                service.setCertificateAlias(text);
            }else if(tagName.equals("MTU")){
                service.setMTU(text);
            }else if(tagName.equals("Port")){
                service.setPort(text);
            }else if(tagName.equals("SplitTunneling")){
                service.setSplitTunneling(text);
            }else if(tagName.equals("province")){
                service.setProvince(text);
            }else if(tagName.equals("city")){
                service.setCity(text);
            }else if(tagName.equals("school")){
                service.setSchool(text);
            }else if(tagName.equals("village")){
                service.setVillage(text);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("service")) {
            data.add(service);
        }

        // Clearing the tag makes characters skip whitespace between a closing tag and the next
        // element. Whitespace after an opening service tag reaches characters but matches no
        // branch.
        tagName = null;
    }


}
