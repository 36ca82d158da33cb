package org.strongswan.android.vpnwork.VpnUtils;

import android.util.Log;

import java.util.ArrayList;

import org.strongswan.android.vpnwork.VpnModel.vpnServiceseting;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds one vpnServiceseting for each service element. Field tags are matched by exact,
 * case-sensitive name.
 */
public class SAXXmlContentHandler extends DefaultHandler {
    private ArrayList<vpnServiceseting>  data ;//用于存放解析出的服务对象
    private vpnServiceseting person;//当前正在解析的服务对象
    private  String tagName;//当前读取到的标签名
    private String text;//当前标签已读到的内容

    public ArrayList<vpnServiceseting> getBooks() {

        return data;
    }

    @Override
    public void startDocument() throws SAXException {
        // The list is created fresh at each document start, so getBooks returns null until a parse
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
            person = new vpnServiceseting();
            // The first attribute of a service element must parse as an int. Otherwise
            // NumberFormatException stops the whole parse.
            person.setId(Integer.parseInt(attributes.getValue(0)));

        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        Log.e("SAXXmlContentHandler","根据tagName获取标签的内容");
        // 标签体的内容获取
        if (tagName!=null) {
            // SAX may split one element's text over several calls, so the chunks are joined.
            text = text + new String(ch,start,length);
            if(tagName.equals("geteway")) {
                person.setGetway(text);
            }  else if(tagName.equals("Name")){
                person.setName(text);
            }else if(tagName.equals("UserCertificateAlias")){
                person.setUserCertificateAlias(text);
            }else if(tagName.equals("CertificateAlias")){
                person.setCertificateAlias(text);
            }else if(tagName.equals("MTU")){
                person.setMTU(text);
            }else if(tagName.equals("Port")){
                person.setPort(text);
            }else if(tagName.equals("SplitTunneling")){
                person.setSplitTunneling(text);
            }else if(tagName.equals("province")){
                person.setProvince(text);
            }else if(tagName.equals("city")){
                person.setCity(text);
            }else if(tagName.equals("school")){
                person.setSchool(text);
            }else if(tagName.equals("village")){
                person.setVillage(text);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("service")) {
            // An entry joins the list only at its closing service tag.
            data.add(person);
        }

        // Clearing tagName stops whitespace between elements from overwriting the field that just
        // closed.
        tagName = null;
    }


}
