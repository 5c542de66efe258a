package com.privivio.beast.domain.user.profile

/** The signed-in user's account as the portal gives it; [avatar] is the avatar's address. */
data class Account(val avatar: String?)
