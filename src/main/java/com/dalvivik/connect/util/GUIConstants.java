/*
 * Bit-flag constants for authentication dialogs: result codes, buttons, and field types and
 * attributes. Each nonzero flag is a single bit, so flags combine with | and are tested with &.
 * The families reuse the same bits: AUTH_FLD_DISABLED and AUTH_BUTTON_ACCEPT are both 0x80. A flag
 * is therefore only meaningful against a value from its own family.
 */
package com.dalvivik.connect.util;

public class GUIConstants {
    /**
     * Zero sets no bit, so it can be tested only by equality, not with &.
     */
    public static final long AUTH_DLG_RESULT_NONE               = 0x0000000000000000L;
    public static final long AUTH_DLG_RESULT_OK                 = 0x0000000000000001L;
    public static final long AUTH_DLG_RESULT_CANCEL             = 0x0000000000000002L;
    public static final long AUTH_DLG_RESULT_FAILED             = 0x0000000000000004L;
    public static final long AUTH_DLG_RESULT_CONTINUE           = 0x0000000000000010L;
    public static final long AUTH_DLG_RESULT_ACCEPT             = 0x0000000000000080L;
    public static final long AUTH_DLG_RESULT_DECLINE            = 0x0000000000000100L;
    /**
     * Each button bit equals the result bit of the same name, from OK at 1 to DECLINE at 0x100, so
     * a pressed button maps directly to its result value.
     */
    public static final long AUTH_BUTTON_OK                     = 0x0000000000000001L;
    public static final long AUTH_BUTTON_CANCEL                 = 0x0000000000000002L;
    public static final long AUTH_BUTTON_CONTINUE               = 0x0000000000000010L;
    public static final long AUTH_BUTTON_ACCEPT                 = 0x0000000000000080L;
    public static final long AUTH_BUTTON_DECLINE                = 0x0000000000000100L;
    /**
     * Uses bit 0x8, which no other button or result constant takes.
     */
    public static final long AUTH_BUTTON_HINT_TRANSIENT         = 0x0000000000000008L;
    /**
     * Field bits are distinct within this family. For example, a required password field is
     * AUTH_FLD_PASS | AUTH_FLD_REQUIRED = 0x8002.
     */
    public static final long AUTH_FLD_TEXT                      = 0x0000000000000001L;
    public static final long AUTH_FLD_PASS                      = 0x0000000000000002L;
    public static final long AUTH_FLD_REQUIRED                  = 0x0000000000008000L;
    public static final long AUTH_FLD_CHECK                     = 0x0000000000000004L;
    public static final long AUTH_FLD_SELECT_ONE                = 0x0000000000000008L;
    public static final long AUTH_FLD_SELECT_N                  = 0x0000000000000010L;
    public static final long AUTH_FLD_SELECT                    = 0x0000000000000020L;
    public static final long AUTH_FLD_DEFAULT                   = 0x0000000000000040L;
    public static final long AUTH_FLD_TOKEN                     = 0x0000000000004000L;
    /**
     * Same bit as AUTH_FLD_TOKEN, so testing against either one also matches the other.
     */
    public static final long AUTH_TITLE_TOKEN                   = 0x0000000000004000L;
    public static final long AUTH_FLD_DISABLED                  = 0x0000000000000080L;
    public static final long AUTH_FLD_BROWSE                    = 0x0000000000000100L;
    public static final long AUTH_FLD_URL                       = 0x0000000000000800L;
    public static final long AUTH_FLD_DOUBLE                    = 0x0000000000000200L;
    public static final long AUTH_FLD_HIDDEN                    = 0x0000000000000400L;
    public static final long AUTH_FLD_ERROR                     = 0x0000000000002000L;
    public static final long AUTH_FLD_USERNAME                  = 0x0000000000010000L;
    public static final long AUTH_FLD_PASSWORD                  = 0x0000000000020000L;
    public static final long AUTH_FLD_IMAGE                     = 0x0000000000040000L;
    public static final long AUTH_FLD_QR_CODE                   = 0x0000000000080000L;
    public static final long AUTH_FLD_STATIC                    = 0x0000000010000000L;
    public static final int MAX_AUTH_TOKEN_STRING_PARAMETERS    = 10;
}
