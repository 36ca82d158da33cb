package com.seltevo.wenat.vpnservice;

import android.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds one vpnServiceseting per <service> element; read the result with
 * getServices after parsing.
 */
public class SAXXmlContentHandler extends DefaultHandler
{
    private ArrayList<vpnServiceseting> data;
    private vpnServiceseting service;
    private String tagName;
    private String text;

    public ArrayList<vpnServiceseting> getServices()
    {
        // Null until startDocument has run.
        return data;
    }

    /**
     * 方法说明：当解析到文档开始处调用
     *
     * @see org.xml.sax.helpers.DefaultHandler#startDocument()
     */
    @Override
    public void startDocument() throws SAXException
    {
        // Each parse starts a new list, so reusing the handler drops earlier results.
        data = new ArrayList<vpnServiceseting>();
        Log.e("SAXXmlContentHandler","开始解析XML文件");
    }

    /**
     * 方法说明：当解析到标签处调用
     *
     * @param uri 命名空间
     * @param localName 不带前缀（prefix）的名称
     * @param qName 带前缀的名称
     * @param attributes 属性
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String,
     * java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri, String localName,
                             String qName, Attributes attributes) throws SAXException
    {
        Log.e("SAXXmlContentHandler","读取标签");
        // Matching uses localName, which SAX fills only when the parser is namespace-aware;
        // otherwise it may be empty and no tag matches.
        tagName = localName;
        text = "";
        if (tagName.equals("service"))
        {
            service = new vpnServiceseting();
            // The first attribute of <service>, whatever its name, is taken as the id; a missing
            // attribute or non-integer text throws NumberFormatException.
            service.setId(Integer.parseInt(attributes.getValue(0)));
        }
    }

    /**
     * 方法说明：当解析到标签内容处调用
     *
     * @see
     * org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException
    {
        Log.e("SAXXmlContentHandler","根据tagName获取标签的内容");
        // tagName is cleared at every end tag, so whitespace between elements is ignored.
        if (tagName != null)
        {// tagName不为空
            // SAX may split one element's text over several calls; the chunks are joined in text,
            // so the setter below ends with the whole text.
            text = text + new String(ch, start, length);

            // Tag names are case-sensitive, and these tags are expected only inside a <service>,
            // because service is null before the first one.
            if (tagName.equals("geteway"))
            {
                service.setGetway(text);
            }
            else if (tagName.equals("Name"))
            {
                service.setName(text);
            }
            else if (tagName.equals("UserCertificateAlias"))
            {
                service.setUserCertificateAlias(text);
            }
            else if (tagName.equals("CertificateAlias"))
            {
                service.setCertificateAlias(text);
            }

            else if (tagName.equals("MTU"))
            {
                service.setMTU(text);
            }
            else if (tagName.equals("Port"))
            {
                service.setPort(text);
            }
            else if (tagName.equals("SplitTunneling"))
            {
                service.setSplitTunneling(text);
            }
            else if (tagName.equals("province"))
            {
                service.setProvince(text);
            }
            else if (tagName.equals("city"))
            {
                service.setCity(text);
            }
            else if (tagName.equals("school"))
            {
                service.setSchool(text);
            }
            else if (tagName.equals("village"))
            {
                service.setVillage(text);
            }
        }
    }

    /**
     * 方法说明：当解析到标签结束处调用
     *
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
     * java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException
    {
        if (localName.equals("service"))
        {
            // Added once per closing service tag, with whatever fields its children set.
            data.add(service);
        }
        tagName = null;
    }

}
