/*
 * Maps the negative reply codes the server returns to StateServerException values through
 * StatusCodes. fromValue turns a raw code into its constant using a helper built from this enum,
 * and each constant supplies its own exception through getStateServerException. Only
 * CLMSG_OBJ_ERROR, CLMSG_OBJ_LOCKED and CLMSG_OBJ_NOT_FOUND override isObjectError to return true;
 * every other constant keeps the default of false. The values run from -1 to -21, but -18 and -20
 * have no constant.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.messaging.StatusCodes;
import com.gallenia.soss.client.util.EnumWithValueHelper;
import com.gallenia.soss.client.util.HasValue;

public enum MessageReplyStatusCodes implements HasValue<Integer> {
    /**
     * One of three codes mapped to OP_FAILED, along with CLMSG_WRONG_CLIENT and CLMSG_OP_FAILED;
     * it still counts as an object error, unlike the other two.
     */
    CLMSG_OBJ_ERROR(-1) {
        @Override
        public StateServerException getStateServerException(Throwable cause) {
            return StatusCodes.OP_FAILED.getStateServerException(cause);
        }

        @Override
        public boolean isObjectError() {
            return true;
        }
    },
    CLMSG_OBJ_LOCKED(-2) {
        @Override
        public StateServerException getStateServerException(Throwable cause) {
            return StatusCodes.OBJ_LOCKED.getStateServerException(cause);
        }

        @Override
        public boolean isObjectError() {
            return true;
        }
    },
    /**
     * Keeps the default isObjectError of false, as do all constants except the three that override
     * it.
     */
    CLMSG_NO_MEM(-3) {
        @Override
        public StateServerException getStateServerException(Throwable cause) {
            return StatusCodes.LOW_MEM.getStateServerException(cause);
        }
    },
    CLMSG_OBJ_NOT_FOUND(-4) {
        @Override
        public StateServerException getStateServerException(Throwable cause) {
            return StatusCodes.OBJ_NOT_FOUND.getStateServerException(cause);
        }

        @Override
        public boolean isObjectError() {
            return true;
        }
    },
    CLMSG_WRONG_CLIENT(-5) {
        @Override
        public StateServerException getStateServerException(Throwable cause) {
            return StatusCodes.OP_FAILED.getStateServerException(cause);
        }
    },
    CLMSG_NOT_LICENSED(-6) {
        @Override
        public StateServerException getStateServerException(Throwable cause) {
            return StatusCodes.NOT_LICENSED.getStateServerException(cause);
        }
    },
    CLMSG_NOT_READY(-7) {
        @Override
        public StateServerException getStateServerException(Throwable cause) {
            return StatusCodes.NOT_READY.getStateServerException(cause);
        }
    },
    CLMSG_TIMEOUT(-8) {
        @Override
        public StateServerException getStateServerException(Throwable cause) {
            return StatusCodes.TIME_OUT.getStateServerException(cause);
        }
    },
    CLMSG_OBJ_READING(-9) {
        @Override
        public StateServerException getStateServerException(Throwable cause) {
            return StatusCodes.OBJ_READING.getStateServerException(cause);
        }
    },
    CLMSG_VERSION_MISMATCH(-10) {
        @Override
        public StateServerException getStateServerException(Throwable cause) {
            return StatusCodes.VERSION_MISMATCH.getStateServerException(cause);
        }
    },
    CLMSG_OBJECT_EXIST(-11) {
        @Override
        public StateServerException getStateServerException(Throwable cause) {
            return StatusCodes.OBJ_EXISTS.getStateServerException(cause);
        }
    },
    CLMSG_BAD_PROP_SPEC(-12) {
        @Override
        public StateServerException getStateServerException(Throwable cause) {
            return StatusCodes.BAD_PROPERTIES.getStateServerException(cause);
        }
    },
    CLMSG_AUTH_NOT_NEEDED(-13) {
        @Override
        public StateServerException getStateServerException(Throwable cause) {
            return StatusCodes.AUTH_NOT_NEEDED.getStateServerException(cause);
        }
    },
    CLMSG_NOT_AUTHORIZED(-14) {
        @Override
        public StateServerException getStateServerException(Throwable cause) {
            return StatusCodes.NOT_AUTHORIZED.getStateServerException(cause);
        }
    },
    CLMSG_REM_ACCESS_ERROR(-15) {
        @Override
        public StateServerException getStateServerException(Throwable cause) {
            return StatusCodes.REM_ACCESS_ERROR.getStateServerException(cause);
        }
    },
    CLMSG_REM_NO_ACTIVE_STORE(-16) {
        @Override
        public StateServerException getStateServerException(Throwable cause) {
            return StatusCodes.REM_NO_ACTIVE_STORE.getStateServerException(cause);
        }
    },
    CLMSG_LCL_NAME_NOT_SET(-17) {
        @Override
        public StateServerException getStateServerException(Throwable cause) {
            return StatusCodes.LCL_NAME_NOT_SET.getStateServerException(cause);
        }
    },
    /**
     * The list skips -18 here, and -20 is skipped below.
     */
    CLMSG_NOT_IMPLEMENTED(-19) {
        @Override
        public StateServerException getStateServerException(Throwable cause) {
            return StatusCodes.NOT_IMPLEMENTED.getStateServerException(cause);
        }
    },
    CLMSG_OP_FAILED(-21) {
        @Override
        public StateServerException getStateServerException(Throwable cause) {
            return StatusCodes.OP_FAILED.getStateServerException(cause);
        }
    };

    /**
     * The raw reply code that value returns and that the lookup helper keys on.
     */
    private int _value;
    /**
     * Lookup from value to constant, built from this enum's constants when the class initializes.
     */
    private static final EnumWithValueHelper<Integer, MessageReplyStatusCodes> errorReturnCodesMap = EnumWithValueHelper.getHelper(MessageReplyStatusCodes.class);

    MessageReplyStatusCodes(int value) {
        _value = value;
    }

    @Override
    public Integer value() {
        return _value;
    }

    /**
     * Convenience form for callers with no underlying exception; it passes a null cause to the
     * overload.
     */
    public StateServerException getStateServerException() {
        return getStateServerException(null);
    }

    /**
     * Each constant overrides this to pick the StatusCodes entry whose exception it returns.
     */
    public abstract StateServerException getStateServerException(Throwable cause);

    /**
     * Reverse of value(): -4, for example, gives CLMSG_OBJ_NOT_FOUND.
     */
    public static MessageReplyStatusCodes fromValue(int value) {
        return errorReturnCodesMap.valueToEnum(value);
    }

    /**
     * Default for the constants that do not override it.
     */
    public boolean isObjectError() {
        return false;
    }
}
