/*
 * Outcomes of whole-frame checking returned by ReceiveDataVerify.verifyData.
 */
package com.zenvedex.netprotocol;

public enum DataVerifyEnum {
    DATA_VERIFY_SUCCESS,   //包校验成功
    DATA_LENGTH_NOMATCH,   //包校验失败，包长度不匹配
    DATA_CRC_NOMATCH   //包校验失败，包检验码不匹配
}
