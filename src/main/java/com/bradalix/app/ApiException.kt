package com.bradalix.app

/**
 * Carries the HTTP status code alongside the error message.
 */
class ApiException(val code: Int, message: String) : Exception(message)
