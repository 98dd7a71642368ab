/*
 * Extracts the status code from a raw pay result string. It splits the string into ";"-separated
 * segments and keeps the text between "resultStatus={" and that segment's last "}". A null input
 * leaves the status null.
 */
package com.ralravik.model;

/**
 * 支付宝 PayTask.pay 返回的结果串：resultStatus={9000};memo={...};result={...}
 */
public class AliPayResult {

    private String resultStatus;

    public AliPayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        // If several segments start with resultStatus the last one wins; a string without such a
        // segment gives null.
        for (String resultParam : rawResult.split(";")) {
            // Example: in "resultStatus={9000}" the prefix is 14 characters long and the last "}"
            // is at index 18, so substring(14, 18) gives "9000".
            if (resultParam.startsWith("resultStatus={")) {
                // 取大括号中的内容
                resultStatus = resultParam.substring("resultStatus={".length(), resultParam.lastIndexOf("}"));
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
