/*
 * Result codes for server requests, covering errors, success, and account or configuration states.
 */
package com.dortaren.ezypos_prod.helper;

public enum EHttpResponse {
    NOT_AUTHORIZED, API_ERROR, NOT_ALLOWED, FAILED, USER_STOPPED, ERROR_CONNECTION, SOCKET_CLOSED, TIMEOUT, NO_RESULT, ERROR, DIFFERENT_VERSION, FILE_NOT_FOUND,
    OK, INSERTED, SUCCESS, NOT_EXIST, CONFIG_CHANGE, NOT_COMPLETE_UPLOAD, EXPIRED, SUSPEND, ITEM_FORBIDDEN
}
