/*
 * Base for outgoing requests: subclasses fix the operation and command type in the constructor and
 * supply body bytes, which getProtocolPackage passes to ProtocolPackage.initGenData to build a
 * packet.
 */
package com.zenvedex.netprotocol.request;

import com.zenvedex.netprotocol.CommandTypeEnum;
import com.zenvedex.netprotocol.ProtocolPackage;
import com.zenvedex.netprotocol.UserOperationTypeEnum;

//base类
@SuppressWarnings("WeakerAccess,unused")
public abstract class RequestBase {
    private UserOperationTypeEnum operationType ;
    private CommandTypeEnum commendType ;
    public RequestBase(UserOperationTypeEnum operationType , CommandTypeEnum commendType){
        this.operationType = operationType ;
        this.commendType = commendType ;
    }
    protected abstract byte[] generateBodyData();
    /**
     * Builds the body anew on each call, so subclass setters must run before this.
     */
    public ProtocolPackage getProtocolPackage(){
        ProtocolPackage pp = new ProtocolPackage();
        pp.initGenData(operationType , commendType , generateBodyData());
        return pp ;
    }
}
