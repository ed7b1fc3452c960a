/*
 * Request codes for permission requests, so that results can be told apart by value.
 */
package com.ralrezo.utils

enum class PermissionRequest (val value: Int) {
    Contacts (0),
    SMS (1),
    DoNothing (1000)
}
