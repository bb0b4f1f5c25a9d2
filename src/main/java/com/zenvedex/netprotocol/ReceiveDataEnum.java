/*
 * Classification of one received chunk, returned by ReceiveDataVerify.verifyReceiveData while a
 * frame is being assembled.
 */
package com.zenvedex.netprotocol;

public enum ReceiveDataEnum {
    DATA_RECEIVE_FINISHED,   //数据接收结束
    DATA_RECEIVE_CONTINUE,   //继续接收数据
    DATA_RECEIVE_FIRST_NOFESTART,   //数据首包，但没0xFE开头
    DATA_RECEIVE_NOFIRST_FESTART,   //数据不是首包，但有0xFE开头
    DATA_RECEIVE_EMPTY   //数据包空
}
