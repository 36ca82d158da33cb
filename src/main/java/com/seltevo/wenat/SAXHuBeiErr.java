/*
 * Translates an error description into a user-facing text and an error code using two XML asset
 * files. checkDescription first reloads both files through loadHuBeiErrors, which parses
 * hubeierr.xml and huberrcode.xml with SAXErrorText handlers and fills a text map and a code map
 * keyed by each entry's code. It then scans both lists for entries matching the description. A
 * parse or read failure shows a toast on the given activity.
 */
package com.seltevo.wenat;

import android.app.Activity;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class SAXHuBeiErr {
    private static final Logger logger = LoggerFactory.getLogger(SAXHuBeiErr.class);

    /**
     * Maps key to text from hubeierr.xml; errCodeMap holds the same for huberrcode.xml, and both
     * are rebuilt on every load.
     */
    private Map<String, String> errMap = new HashMap<String, String>();
    private List<ErrorText> errTexts;
    private List<ErrorText> errCodes;
    /**
     * Supplies both the assets the files are read from and the context for the failure toast.
     */
    private Activity activity = null;
    private Map<String, String> errCodeMap = new HashMap<String, String>();

    public SAXHuBeiErr(Activity activity) {
        this.activity = activity;
    }

    /**
     * 基于SAX方式进行解析
     */
    private void loadHuBeiErrors() {
        // Clearing first means entries from an earlier load don't survive a reload.
        errMap.clear();
        errCodeMap.clear();
        try {
            // 取得SAXParserFactory的实例
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // 取得SAXParser
            SAXParser saxParser = factory.newSAXParser();
            // 取得Handler
            SAXErrorText errSax = new SAXErrorText("error", "key", "string");
            // Both handlers are built with the same arguments, so both files are read with one
            // layout.
            SAXErrorText errCodeSax = new SAXErrorText("error", "key", "string");
            // 解析XML
            saxParser.parse(activity.getAssets().open("hubeierr.xml"), errSax);
            saxParser.parse(activity.getAssets().open("huberrcode.xml"), errCodeSax);
            //得到解析后的错误列表
            errTexts = errSax.getList_errors();
            errCodes = errCodeSax.getList_errors();

            logger.debug("errTexts.size = {} , errCodes.size = {}", errTexts.size(), errCodes.size());
            for (int i = 0; i < errTexts.size(); i++) {
                // On a repeated key the later entry wins, since put overwrites.
                errMap.put(errTexts.get(i).getCode(), errTexts.get(i).getText());
            }

            for (int i = 0; i < errCodes.size(); i++) {
                errCodeMap.put(errCodes.get(i).getCode(), errCodes.get(i).getText());
            }

        } catch (ParserConfigurationException | SAXException | IOException e) {
            Toast.makeText(activity, "错误信息解析失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Matching is case-insensitive and by containment: an entry matches when its key, trimmed and
     * lower-cased, contains the trimmed, lower-cased description, so "timeout" matches a key
     * "Login Timeout". When several match, the last one wins. With no text match the description
     * is returned unchanged, and with no code match the code is null.
     */
    public ErrorText checkDescription(String description) {
        ErrorText err = new ErrorText();
        String code = null;
        // Each call reparses both asset files.
        loadHuBeiErrors();

        for (int i = 0; i < errCodes.size(); i++) {
            if (errCodes.get(i).getCode().trim().toLowerCase().contains(description.trim().toLowerCase())){
                code = errCodeMap.get(errCodes.get(i).getCode());
                logger.debug("code = {}", code);
            }
        }

        for (int i = 0; i < errTexts.size(); i++) {
            if (errTexts.get(i).getCode().trim().toLowerCase().contains(description.trim().toLowerCase())){
                description = errMap.get(errTexts.get(i).getCode());
                logger.debug("description = {}", description);
            }
        }

        err.setCode(code);
        err.setText(description);
        logger.debug("errCode = {}, description = {}", code, description);
        return err;
    }


}
