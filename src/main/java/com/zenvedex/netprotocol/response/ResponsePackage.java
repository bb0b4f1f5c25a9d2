/*
 * Wraps one raw reply. ProtocolPackage parses the frame, and the command type, sequence string,
 * version and body are copied out of it. For most commands the first two body bytes are a status
 * and the rest becomes contentDataBytes. The factory-reset reply is treated as status 0, and its
 * whole body becomes content. ResponseParseBase subclasses then read these values through
 * parseResponsePackage.
 */
package com.zenvedex.netprotocol.response;

import com.zenvedex.netprotocol.CommandTypeEnum;
import com.zenvedex.netprotocol.ProtocolPackage;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.utils.ByteUtil;

import java.io.Serializable;

public class ResponsePackage implements Serializable {

    /**
     * Nothing in the bytes sets this field; it stays null until setOperationType is called.
     */
    private UserOperationTypeEnum operationType;
    private String sequenceString;
    private short protocolVersion;
    private CommandTypeEnum commendType;
    private int responseStatus;
    private byte[] contentDataBytes;
    private ProtocolPackage protocolPackage;

    public ResponsePackage(byte[] bytes) {
        this.initData(bytes);
    }

    private void initData(byte[] responseBytes){
        this.protocolPackage = new ProtocolPackage();
        this.protocolPackage.initParseData(responseBytes);
        this.commendType = this.protocolPackage.getCommendType();
        this.sequenceString = this.protocolPackage.getSequenceString();
        this.protocolVersion = protocolPackage.getProtocolVersion();
        byte[] tempBytes = protocolPackage.getBodyDataBytes();
        int len = tempBytes.length;

        // For this command no status bytes are stripped, so content offsets in its body are two
        // bytes earlier than in the other replies.
        if (this.commendType == CommandTypeEnum.COMMAND_RESETFACTORY_RECEIVE_TYPE){
            this.responseStatus = 0;
            contentDataBytes = new byte[len];
            for (int i = 0; i < len;i++){
                contentDataBytes[i] = tempBytes[i];
            }
        }else {
            // This branch requires a body of at least two bytes, or these index reads throw. With
            // exactly two bytes, contentDataBytes stays null, which the subclasses' null checks
            // reject.
            byte[] statusBytes = new byte[]{tempBytes[0],tempBytes[1]};
            this.responseStatus = ByteUtil.byte2short(statusBytes);
            if (len > 2){
                contentDataBytes = new byte[len-2];
                for (int i = 0; i < (len-2);i++){
                    contentDataBytes[i] = tempBytes[i+2];
                }
            }
        }
    }

    public ProtocolPackage getProtocolPackage() {
        return protocolPackage;
    }

    public UserOperationTypeEnum getOperationType() {
        return operationType;
    }

    public String getSequenceString() {
        return sequenceString;
    }

    public CommandTypeEnum getCommendType() {
        return commendType;
    }

    public int getResponseStatus() {
        return responseStatus;
    }

    public byte[] getContentDataBytes() {
            return contentDataBytes;
    }

    public short getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * This must be called before a parser's parseResponsePackage, because the value is copied at
     * that moment and is not seen afterwards.
     */
    public void setOperationType(UserOperationTypeEnum operationType) {
        this.operationType = operationType;
    }
}
