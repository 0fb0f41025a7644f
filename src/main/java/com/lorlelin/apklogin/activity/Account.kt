/*
 * Holds one stored login pair, a username and its password, as a value.
 */
package com.lorlelin.apklogin.activity

data class Account(val username: String, val password: String)
