/*
 * Carries a login reply: status code, completion flag, members, the user and its id and name.
 */
package com.talmeza.android.model.acctLogin

import com.talmeza.android.model.User

data class AcctLoginResponse(
    val code: Int,
    val isComplete: Boolean,
    val members: List<Member>,
    val user: User,
    val userId: String,
    val userName: String
)
