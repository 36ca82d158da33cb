/*
 * Finds the VPN gateway for an area code. Xmljson pads the colon-separated code to four levels and
 * parses the bundled vpnschool.xml asset again on each call through readXml. It then returns the
 * gateway of the first entry whose joined region fields equal the padded code.
 */
package org.strongswan.android.vpnwork.VpnUtils;

import android.util.Log;

import com.seltevo.wenat.activitys.TabActivity;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.strongswan.android.vpnwork.VpnModel.vpnServiceseting;

/**
 * Shared through the static field instance, which instance() returns.
 */
public class VpnService {
    public static VpnService instance = new VpnService();
    private ArrayList<vpnServiceseting> services ;
    /**
     * Holds the last lookup on the shared instance; it is reset before each search, so a miss
     * returns an empty string.
     */
    String gateway = "";

    public static VpnService instance(){
        return instance;
    }
    //动态换取对应的地址
    /**
     * 参数给入以冒号分隔的地区编码，解析xml返回地址
     */
    public String Xmljson(String areaCode){
        gateway = "";
        final String[] levels = areaCode.split(":");
        String code= "";
        Log.d("zy",""+levels.length);
        // Missing levels become the literal text null, matching how a null region field
        // concatenates. For example, GD:SZ becomes GD:SZ:null:null and matches an entry with only
        // province and city set. A code with more than four levels leaves code empty, and no
        // joined key equals that.
        switch (levels.length) {
            case 1:
                code = areaCode+":null:null:null";
                break;
            case 2:
                code = areaCode+":null:null";
                break;
            case 3:
                code = areaCode+":null";
                break;
            case 4:
                code = areaCode;
                break;
        }
        services = readXml();
        for(vpnServiceseting vpn:services){
            String str = vpn.getProvince()+":"+vpn.getCity()+":"+vpn.getSchool()+":"+vpn.getVillage();
            Log.d("zy","code:"+code);
            Log.d("zy","str:"+str);
            // Entries are tried in file order and the loop stops at the first match, so an earlier
            // entry wins over a later one with the same key.
            if(str.equals(code)){
                gateway=vpn.getGetway();
                Log.d("zy",vpn.getGetway());
                break;
            }
        }
        return gateway;
    }

    /**
     * 利用SAX解析器读取xml文件
     */
    private ArrayList<vpnServiceseting> readXml() {

        SAXXmlContentHandler contentHandler = new SAXXmlContentHandler();

        try {
            // The asset is read through TabActivity.instance, so that activity must already be
            // set.
            InputStream in = TabActivity.instance.getAssets().open("vpnschool.xml");
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // The handler matches on localName, which only a namespace-aware parser fills in.
            factory.setNamespaceAware(true);
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
                // 解析器不支持这些特性时按默认方式解析
            }
            SAXParser parser = factory.newSAXParser();
            //SAXParser 对象 将指定的 内容 以 xml方式 解析，解析的结果保存在contentHandler中
            parser.parse(in, contentHandler);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return contentHandler.getServices();
    }
}
