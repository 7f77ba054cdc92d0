package com.allarix.response

/**
 * The page details of a history list. The app reads none of them, so Gson skips their keys.
 */
class PaginationPagesResponse
