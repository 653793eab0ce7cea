/*
 * Defines every client/server message kind with its numeric protocol value. For requests it also
 * records the reply the server answers with, the permission needed, whether a key is carried,
 * whether an app id goes in the first parameter, and whether the request takes a lock. Reply
 * constants use the one-argument constructor, so these extra properties are left at their
 * defaults. Callers send value() on the wire and read the other properties to build and check
 * requests.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.util.HasValue;

/**
 * Message types exchanged with the server; the numeric values are part of the wire protocol.
 */
public enum MessageTypes implements HasValue<Integer> {
    CLMSG_NULL_MSG(0),
    /**
     * Each reply constant is declared above the requests that name it, because an enum constant
     * cannot refer to one declared later in its constructor arguments; hence declaration order and
     * ordinal() do not follow the wire values.
     */
    CLMSG_ACCESS_RPY_MSG(5),
    CLMSG_STORE_REQ_MSG(1,CLMSG_ACCESS_RPY_MSG,Permission.Write,true,false, false),
    CLMSG_UPDATE_REQ_MSG(2,CLMSG_ACCESS_RPY_MSG,Permission.Write,true,false, false),
    CLMSG_READ_REQ_MSG(3,CLMSG_ACCESS_RPY_MSG,Permission.Read,true,false, false),
    CLMSG_REMOVE_REQ_MSG(4,CLMSG_ACCESS_RPY_MSG,Permission.Write,true,false, false),
    CLMSG_LK_READ_REQ_MSG(6,CLMSG_ACCESS_RPY_MSG,Permission.Read,true,false, true),
    CLMSG_UPDATE_LKD_REQ_MSG(7,CLMSG_ACCESS_RPY_MSG,Permission.Write,true,false, false),
    CLMSG_UNLK_REMOVE_REQ_MSG(8,CLMSG_ACCESS_RPY_MSG,Permission.Write,true,false, false),
    /**
     * Example: CLMSG_LOCK_REQ_MSG goes out as 9, expects CLMSG_ACCESS_RPY_MSG (5), needs Read
     * permission, carries a key and is a locking request.
     */
    CLMSG_LOCK_REQ_MSG(9,CLMSG_ACCESS_RPY_MSG,Permission.Read,true,false, true),
    CLMSG_UNLOCK_REQ_MSG(10,CLMSG_ACCESS_RPY_MSG,Permission.Read,true,false, false),
    CLMSG_LK_STORE_REQ_MSG(11,CLMSG_ACCESS_RPY_MSG,Permission.Write,true,false, true),
    CLMSG_ASYNC_RPY_MSG(14),
    CLMSG_ASYNC_REQ_MSG(12,CLMSG_ASYNC_RPY_MSG,Permission.None,false,false, false),
    CLMSG_REGEV_RPY_MSG(16),
    CLMSG_REGEV_REQ_MSG(15,CLMSG_REGEV_RPY_MSG,Permission.None,false,false, false),
    CLMSG_STARTEV_RPY_MSG(18),
    /**
     * The fifth argument is true here, so the app id travels in the first parameter, and
     * requiresKey() is false.
     */
    CLMSG_STARTEV_REQ_MSG(17,CLMSG_STARTEV_RPY_MSG,Permission.Write,false,true, false),
    CLMSG_STOPEV_RPY_MSG(20),
    CLMSG_STOPEV_REQ_MSG(19,CLMSG_STOPEV_RPY_MSG,Permission.None,false,true, false),
    CLMSG_REPL_DATA_REQ_MSG(21,CLMSG_ACCESS_RPY_MSG,Permission.None,true,false, false),
    CLMSG_REPL_GWY_RPY_MSG(23),
    CLMSG_REPL_GWY_REQ_MSG(22,CLMSG_REPL_GWY_RPY_MSG,Permission.None,false,false, false),
    CLMSG_CLEAR_RPY_MSG(25),
    CLMSG_CLEAR_REQ_MSG(24,CLMSG_CLEAR_RPY_MSG,Permission.Write,false,true, false),
    CLMSG_CCACHE_SZ_RPY_MSG(27),
    CLMSG_CCACHE_SZ_REQ_MSG(26,CLMSG_CCACHE_SZ_RPY_MSG,Permission.None,false,false, false),
    CLMSG_REPL_REMOVE_REQ_MSG(28,CLMSG_ACCESS_RPY_MSG,Permission.None,true,false, false),
    CLMSG_INVOKE_RPY_MSG(30),
    CLMSG_INVOKE_REQ_MSG(29,CLMSG_INVOKE_RPY_MSG,Permission.Read,false,true, false),
    CLMSG_READMETA_REQ_MSG(31,CLMSG_ACCESS_RPY_MSG,Permission.Read,true,false, false),
    CLMSG_UPDATEMETA_REQ_MSG(32,CLMSG_ACCESS_RPY_MSG,Permission.Write,true,false, false),
    CLMSG_INVDONE_RPY_MSG(34),
    CLMSG_INVDONE_REQ_MSG(33,CLMSG_INVDONE_RPY_MSG,Permission.None,true,false, false),
    CLMSG_LOGIN_RPY_MSG(36),
    CLMSG_LOGIN_REQ_MSG(35,CLMSG_LOGIN_RPY_MSG,Permission.None,false,true, false),
    CLMSG_PUT_REQ_MSG(37,CLMSG_ACCESS_RPY_MSG,Permission.Write,true,false, false),// a key must be included in this message
    CLMSG_LOGOUT_RPY_MSG(39),
    CLMSG_LOGOUT_REQ_MSG(38,CLMSG_LOGOUT_RPY_MSG,Permission.None,false,true, false),
    CLMSG_SMIDONE_RPY_MSG(41),
    CLMSG_SMIDONE_REQ_MSG(40,CLMSG_SMIDONE_RPY_MSG,Permission.None,false,false, false),
    CLMSG_HOST_IP_RPY_MSG(44),
    CLMSG_HOST_IP_REQ_MSG(43,CLMSG_HOST_IP_RPY_MSG,Permission.None,false,false, false);

    /**
     * Protocol value returned by value(); fixed per constant and unrelated to ordinal().
     */
    private int _value;

    private enum Permission
    {
        Read,
        Write,
        None
    }

    /**
     * Used for replies and CLMSG_NULL_MSG; the expected reply and permission stay null and every
     * flag stays false.
     */
    private MessageTypes(int value)
    {
        _value = value;
    }

    /**
     * The appIdInKey argument is stored as the flag requiresKey() returns.
     */
    private MessageTypes(int value, MessageTypes expectedReply, Permission permission, boolean appIdInKey, boolean appIdInParam1, boolean isLocking )
    {
        _value = value;
        _expectedReply = expectedReply;
        _permission = permission;
        _requiresKey = appIdInKey;
        _appIdInParam1 = appIdInParam1;
        _isLocking = isLocking;
    }
    private MessageTypes _expectedReply;
    private Permission _permission;
    private boolean _requiresKey;
    private boolean _appIdInParam1;
    private boolean _isLocking;

    @Override
    public Integer value ()
    {
        return _value;
    }

    public boolean isLockingRequest()
    {
        return _isLocking;
    }

    public boolean requiresKey()
    {
        return _requiresKey;
    }

    /**
     * True unless the stored permission is None.
     */
    public boolean isAuthRequired()
    {
        return _permission != Permission.None;
    }

    public boolean isAppIdInParam1()
    {
        return _appIdInParam1;
    }

    /**
     * Null for the reply constants and CLMSG_NULL_MSG.
     */
    public  MessageTypes getExpectedReply()
    {
        return _expectedReply;
    }
}
