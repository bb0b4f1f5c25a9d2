/*
 * Common base for typed reply parsers. parseResponsePackage copies the header values from a
 * ResponsePackage and then passes its content bytes to the subclass hook parseContentData. Every
 * subclass in this package checks getResponseStatus() == 0 inside that hook, so the status has to
 * be stored before the hook runs, which the order of assignments here guarantees.
 */
package com.zenvedex.netprotocol.response;

import com.zenvedex.netprotocol.CommandTypeEnum;
import com.zenvedex.netprotocol.ProtocolPackage;
import com.zenvedex.netprotocol.UserOperationTypeEnum;

import java.io.Serializable;

public abstract class ResponseParseBase implements Serializable {

    private UserOperationTypeEnum operationType;
    private String sequenceString;
    private CommandTypeEnum commendType;
    private int responseStatus;
    private ProtocolPackage protocolPackage;


    /**
     * Each call overwrites all header fields, so reusing one instance reflects only the latest
     * package. Subclass fields that are not reset, however, keep their results from earlier calls.
     */
    public void parseResponsePackage(ResponsePackage responsePackage){
        this.protocolPackage = responsePackage.getProtocolPackage();
        this.operationType = responsePackage.getOperationType();
        this.commendType = responsePackage.getCommendType();
        this.sequenceString = responsePackage.getSequenceString();
        this.responseStatus = responsePackage.getResponseStatus();
        this.parseContentData(responsePackage.getContentDataBytes());
    }

    /**
     * Receives the package's content, which may be null when the body held only a status. It is
     * called only after every header field has been set.
     */
    protected abstract void parseContentData(byte[] contentBytes);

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
}
