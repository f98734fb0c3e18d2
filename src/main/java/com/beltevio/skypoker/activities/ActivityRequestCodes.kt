package com.beltevio.skypoker.activities

/**
 * Each group has its own number range (0, 101–108, 2001–2007, 3001–3006), so codes from different
 * groups never collide. New codes belong inside their group's range.
 */
object ActivityRequestCodes {

        /* Request codes for permissions */
        val REQUEST_READ_CONTACTS = 0


        /* Request codes for Go to Activity */
        val GO_SPLASH = 101
        val GO_SIGNUP = 102
        val GO_LOGIN = 103
        val GO_RESET = 104
        val GO_PROFILE = 105
        val GO_MAIN = 106
        val GO_SETTING = 107
        val GO_HELP = 108

        /* Request codes for General Data Actions */
        val DO_RELOAD = 2001
        val DO_COUNT = 2002
        val DO_SEARCH = 2003
        val PASS_PARAMS = 2004
        val DO_ADD = 2005
        val DO_EDIT = 2006
        val DO_DELETE = 2007


        /* Request codes for Select actions on grid or etc */
        val SELECT_ALL = 3001
        val SELECT_MULTIPLE = 3002
        val SELECT_ONE = 3003
        val SELECT_FIRST = 3004
        val SELECT_LAST = 3005
        val SELECT_DATE = 3006

}
