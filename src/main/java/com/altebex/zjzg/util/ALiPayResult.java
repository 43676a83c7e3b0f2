/*
 * Splits Alipay's pay answer into status, memo and result once, in the constructor; getValue
 * strips each piece, and the getters return the values, null for a key that is absent or for an
 * empty answer.
 */
package com.altebex.zjzg.util;

import android.text.TextUtils;

/**
 * 支付宝支付结果解析
 * PayTask.pay returns "resultStatus={9000};memo={...};result={...}". A value may itself hold ';',
 * '=' or braces, so the string is split only where a ';' is followed by one of the three keys.
 */
public class ALiPayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public ALiPayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }

        // Splits only before "resultStatus={", "memo={" or "result={", so "memo={a;b=c}" stays one
        // piece.
        for (String resultParam : rawResult.split(";(?=(?:resultStatus|memo|result)=\\{)")) {
            if (resultParam.startsWith("resultStatus={")) {
                resultStatus = getValue(resultParam, "resultStatus");
            } else if (resultParam.startsWith("result={")) {
                result = getValue(resultParam, "result");
            } else if (resultParam.startsWith("memo={")) {
                memo = getValue(resultParam, "memo");
            }
        }
    }

    private static String getValue(String content, String key) {
        // The key length plus 2 skips "key={", and only one trailing brace is dropped, so
        // "result={{x}}" gives "{x}".
        int end = content.endsWith("}") ? content.length() - 1 : content.length();
        return content.substring(key.length() + 2, end);
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }

    public String getResult() {
        return result;
    }
}
